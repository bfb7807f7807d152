package turtle.emo.onlinemusic.in;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Puts DecodeFormat.PREFER_ARGB_8888 on the builder passed in.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
