/*
 * Singleton factory that returns a new OverScroller for the given context on every call.
 */
package wsk.key.p12.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
	@Inject
	public ScrollerFactory()
	{
	}
	
	public OverScroller createOverScroller(Context context)
	{
		return new OverScroller(context);
	}
}
