package it.synonor.nfccardreader.beanAndUtils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Utilita' per liberare la memoria delle view: stacca i callback dei drawable dall'albero delle
 * view senza rimuovere le view, perche' viene chiamata su schermate ancora visibili.
 */
public class ActivityUtils {

	/**
	 * Only the children's backgrounds are detached, recursively. The group's own background stays
	 * bound. A null group does nothing.
	 */
	public static void unbindDrawablesLoop(ViewGroup viewGroup) {
		if (viewGroup == null) return;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.getBackground() != null) child.getBackground().setCallback(null);
			if (child instanceof ViewGroup) unbindDrawablesLoop((ViewGroup) child);
		}
	}
}
