/*
 * Singleton factory that opens a file as a buffered input stream; any FileNotFoundException passes
 * to the caller, who must close the stream.
 */
package wsk.key.p12.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
	@Inject
	public StreamFactory()
	{
		
	}
	
	public InputStream createFileInputStream(File file) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}

}
