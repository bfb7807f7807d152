/*
 * Tests the app's custom widgets and its Glide setup. AspectRatioImageView is measured under exact
 * specs with a 200x100 drawable, and its size is also checked when an ancestor found by id caps
 * it. DetachingRecyclerView is checked for dropping its adapter on removal, and the
 * manifest-declared Glide module for choosing ARGB_8888 decoding.
 */
package turtle.emo.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A bare activity, built per test instance, provides the context and resources for every view
     * built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * An image view of a 200x100 drawable, with the given attributes.
     */
    private AspectRatioImageView imageView(String match, String widthRatio, String heightRatio, boolean ancestor) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        // With no match attribute, the view keeps the size the spec gives.
        if (match != null) {
            attributes.addAttribute(R.attr.match, match);
        }
        // The ratio attributes go only with the three-argument constructor, which is used for the
        // ancestor case.
        if (ancestor) {
            attributes.addAttribute(R.attr.ratioParentId, "@+id/recycler");
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
            attributes.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = ancestor ? new AspectRatioImageView(activity, set, 0)
                : new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Both dimensions are EXACTLY, so any other result shows the view overrode the spec.
     */
    private static String measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        // Matching width keeps 300 and follows the drawable's 2:1 ratio, so 300 / 2 = 150 and the
        // 1000 offered is ignored.
        assertEquals("300x150", measure(imageView("width", null, null, false), 300, 1000));
        // Matching height keeps 300, so the width becomes 300 * 2 = 600.
        assertEquals("600x300", measure(imageView("height", null, null, false), 1000, 300));
        // With both, a 300x300 space gives 300x150, the size that fits, since 600x300 would
        // overflow the width.
        assertEquals("300x150", measure(imageView("width|height", null, null, false), 300, 300));
        // Without match the exact spec is used as it is.
        assertEquals("300x1000", measure(imageView(null, null, null, false), 300, 1000));
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor with the recycler id has layout params of 400x400, so ratios 0.5 and 0.25
        // cap the view at 400 * 0.5 = 200 wide and 400 * 0.25 = 100 tall.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = imageView("width|height", "0.5", "0.25", true);
        parent.addView(view);

        // 200x100 also keeps the drawable's 2:1 ratio, so the 1000x1000 spec is overridden.
        assertEquals("200x100", measure(view, 1000, 1000));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TrackListAdapter(activity, null, null, null));
        root.addView(list);

        // Removing the list from a root on the activity's screen detaches it, and that must clear
        // the adapter.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsItsConfigurationInTheManifest() throws Exception {
        // ManifestParser reads GlideModule entries from the manifest's meta-data, and exactly one,
        // the app's GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // Glide's decodeFormat field is read by reflection from the instance that Glide.get builds
        // with that module.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
    }
}
