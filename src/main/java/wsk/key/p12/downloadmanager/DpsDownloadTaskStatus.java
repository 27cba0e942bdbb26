/*
 * Lifecycle states of a download task, each carrying a display label.
 */
package wsk.key.p12.downloadmanager;

public enum DpsDownloadTaskStatus
{
    UNKNOWN                 ("Unknown"), 
    DOWNLOADING             ("Downloading"), 
    PAUSED                  ("Paused"), 
    SUCCEEDED               ("Succeeded"), 
    FAILED                  ("Failed"), 
    CANCELLED               ("Cancelled");
    
    private final String _text;
    
    private DpsDownloadTaskStatus(String text)
    {
        this._text = text;
    }
    
    /**
     * Returns the label rather than the constant name, so logs print "Cancelled" for CANCELLED;
     * name() still gives the upper-case form.
     */
    @Override
    public String toString()
    {
    	return this._text;
    }
}
