package viewcompat;

import android.view.View;

import java.util.WeakHashMap;

public class ViewRegistry
{
	public static final WeakHashMap<View, ViewCompatState> animations = new WeakHashMap<>();
}
