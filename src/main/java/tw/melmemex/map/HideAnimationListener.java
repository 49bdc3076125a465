/*
 * Holds the fragment so that, when the animation this listener is attached to finishes, its
 * cloneView can be taken out of layout.
 */
package tw.melmemex.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the clone view once the animation ends.
 */
class HideAnimationListener extends AnimatorListenerAdapter {

    final MapFragment fragment;

	HideAnimationListener(MapFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);

		// GONE rather than INVISIBLE, so the clone view also stops taking layout space.
		fragment.cloneView.setVisibility(View.GONE);
	}
}
