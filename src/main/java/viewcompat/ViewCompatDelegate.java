/*
 * Declares callbacks that receive the view being attached or detached.
 */
package viewcompat;

import android.view.View;

public interface ViewCompatDelegate
{
	void onViewAttach(View view);
	void onViewDetach(View view);
}
