/*
 * Checks how AspectRatioImageView sizes itself around a 200×100 bitmap. measure builds the view
 * from an attribute set with the given aspectFlags, gives it an exact width and an at-most height,
 * and each test reads the measured size. Every expected number follows from the bitmap's 2:1
 * ratio.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String flags, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The height spec is AT_MOST, so the view may come out shorter than the bound but never
        // taller.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void widthDrivenKeepsTheDrawableRatio() {
        // A width of 300 at 2:1 gives a height of 300 / 2 = 150, well under the 1000 bound.
        assertEquals(150, measure("width", 300, 1000).getMeasuredHeight());
    }

    @Test
    public void fitKeepsTheRatioInsideBothBounds() {
        // A width of 400 at 2:1 needs a height of 200, which fits under the 300 bound, so the
        // width stays at 400.
        AspectRatioImageView view = measure("width|height", 400, 300);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorMissingFromTheWindowCapsNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // parentViewId names a recycler that is not in this activity's layout. The expected height
        // is still 300 / 2 = 150, the same as with no parent ratio at all.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width").addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.parentWidthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
