package com.elsarel.streamshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the TV app (README), not a test: mvn -q -B test -Dtest=StartTv
 * starts TvActivity on a TV screen, prints the texts it shows and saves target/tv-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTv {

    @Test
    public void start() throws Exception {
        StartPhone.show(Robolectric.buildActivity(TvActivity.class).setup().get(), "target/tv-start.png");
    }
}
