/*
 * Hosts an InAppBrowserFragment in a single container view, creating it on a fresh start and
 * reusing the saved one after the activity is recreated. onCreate either adds a new fragment or
 * restores the one that onSaveInstanceState stored under the "browser_fragment" key, adding a new
 * one if restoration yields null. The _fragment field holds whichever instance is current, so it
 * can be saved again on the next state save.
 */
package wsk.key.p12;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsActivity{

    /**
     * Null until onCreate adds or restores a fragment; while it is null, onSaveInstanceState
     * stores nothing.
     */
    private Fragment _fragment=null;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        if(savedInstanceState==null){
            addFragment();
        }else{
            _fragment=getSupportFragmentManager().getFragment(savedInstanceState,
                    "browser_fragment");
            // if fragment was not saved correctly create a new one.
            if(_fragment==null){
                addFragment();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
    }

    private void addFragment(){
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        _fragment=new InAppBrowserFragment();
        // Retaining the instance keeps the same fragment object, and the state it holds, across
        // configuration changes instead of rebuilding it each time.
        final boolean retainInstance=true;
        _fragment.setRetainInstance(retainInstance);
        fragmentTransaction.add(R.id.in_app_browser_activity_container,_fragment,
                "browser_fragment");
        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState){
        super.onSaveInstanceState(outState);
        if(_fragment!=null){
            // The key must match the one read back in onCreate, or restoration returns null and a
            // fresh fragment is added.
            getSupportFragmentManager().putFragment(outState,"browser_fragment",_fragment);
        }
    }

}
