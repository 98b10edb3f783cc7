/*
 * Opens species detail screens by species id once the main screen has loaded. The tests wait for
 * texts and for Picasso images that arrive asynchronously, then compare the laid-out screen text
 * and view state with the expected content. Images are told apart by one pixel's colour, since
 * photo, map and graph each have their own colour. The first test follows the image tap into the
 * gallery and pages through it. The second checks red-list colouring for different species and
 * that rows without data are left off the screen.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnefen.naturbasen.AppTest;
import com.obnefen.naturbasen.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.obnefen.naturbasen.start.Start.screen;
import static com.obnefen.naturbasen.start.Start.waitFor;
import static com.obnefen.naturbasen.start.Start.waitUntilLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: species details and their gallery. Native graphics, so texts are laid out in lines as on a phone. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeciesDetailsTest extends AppTest {

    // The colours of the server stand-in's placeholder images (stubs/server/data/images)
    private static final int PHOTO = Color.rgb(0x60, 0x8c, 0x46);
    private static final int MAP = Color.rgb(0xaa, 0xcd, 0xe6);
    private static final int GRAPH = Color.rgb(0xeb, 0xe1, 0xbe);

    @Test
    public void detailsShowTextsImageRedListAtlasMapsAndGallery() throws Exception {
        SpeciesDetailsActivity details = open("101");
        TextView atlas = details.findViewById(R.id.fragment_species_details_atlas);
        // The atlas text is complete once it ends with its full sentence.
        waitFor(() -> atlas.getText().toString().endsWith("ynglefugle."), 10);
        waitForImage(details.findViewById(R.id.fragment_species_details_image), PHOTO);
        waitForImage(details.findViewById(R.id.fragment_species_details_dissemination_map), MAP);
        waitForImage(details.findViewById(R.id.fragment_species_details_typical_time_of_observation_graph), GRAPH);

        String screen = screen(details);
        // The screen text keeps the line breaks and indentation of the laid-out views, so both
        // red-list parts show as separate lines.
        assertTrue(screen, screen.contains("Solsort\n  Turdus merula\n  Foto: Anne Holm\n  Rødliste\n"
                + "  Som ynglefugl: LC (Ikke truet)\nSom trækgæst: LC (Ikke truet)\n  Atlas\n"
                + "  Arten er med i atlasprojektet Atlas over Danmarks ynglefugle.\n  Kendetegn\n"));
        assertTrue(screen.contains("Levested\n  Haver, parker, skove og hegn.\n"));
        // The atlas text links to the species map through a URLSpan.
        assertEquals("https://www.atlas.example/fugle/art/101#map",
                ((Spanned) atlas.getText()).getSpans(0, atlas.length(), URLSpan.class)[0].getURL());

        // The long text is cut at six lines with "show more", the short ones are not
        TextView characteristics = details.findViewById(R.id.fragment_species_details_characteristics);
        View more = details.findViewById(R.id.fragment_species_details_characteristics_button);
        // The long characteristics text is limited to six lines, while the short habitat text gets
        // no button.
        assertEquals(6, characteristics.getMaxLines());
        assertEquals(View.GONE, details.findViewById(R.id.fragment_species_details_habitat_button).getVisibility());
        more.performClick();
        assertEquals(View.GONE, more.getVisibility());
        // Integer.MAX_VALUE means the text is no longer cut.
        assertEquals(Integer.MAX_VALUE, characteristics.getMaxLines());

        click(details, R.id.fragment_species_details_image);
        Intent intent = shadow(details).getNextStartedActivity();
        SpeciesDetailsGalleryActivity gallery = Robolectric.buildActivity(SpeciesDetailsGalleryActivity.class, intent).setup().get();
        // The gallery shows a page counter and the photographer of the current image.
        waitFor(() -> screen(gallery).contains("1 / 3\n  Anne Holm"), 10);
        ViewPager pager = gallery.findViewById(R.id.fragment_species_details_gallery_viewpager);
        waitForImage(pager.getChildAt(0).findViewById(R.id.fragment_species_details_gallery_imageview), PHOTO);
        // Index 2 is the third and last page.
        pager.setCurrentItem(2);
        waitFor(() -> screen(gallery).contains("3 / 3\n  Anne Holm"), 10);
        // The pager also lays out the pages beside the current one, so page 2's counter is on
        // screen too.
        assertTrue(screen(gallery).contains("2 / 3\n  Peter Lund"));
    }

    @Test
    public void redListCodesAreColouredByThreatAndMissingDataHidesItsRows() throws Exception {
        SpeciesDetailsActivity frog = open("109");
        TextView code = frog.findViewById(R.id.fragment_species_details_red_list_code);
        // The code view only shows once the species data has loaded.
        waitFor(() -> code.isShown(), 10);
        assertEquals("EN (Moderat truet)", code.getText().toString());
        // For this species the whole code text is red.
        assertEquals(Color.RED, code.getCurrentTextColor());

        // A bird: each threatened part red, the text itself not
        SpeciesDetailsActivity kingfisher = open("103");
        TextView birdCode = kingfisher.findViewById(R.id.fragment_species_details_red_list_code);
        waitFor(() -> birdCode.isShown(), 10);
        Spanned text = (Spanned) birdCode.getText();
        assertEquals("Som ynglefugl: VU (Sårbar)\nSom trækgæst: NT (Næsten truet)", text.toString());
        // There is one colour span per threatened part, and the text colour itself stays
        // unchanged.
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertFalse(birdCode.getCurrentTextColor() == Color.RED);

        // A bird whose migration code names no code: the breeding line alone
        SpeciesDetailsActivity woodpecker = open("104");
        TextView woodpeckerCode = woodpecker.findViewById(R.id.fragment_species_details_red_list_code);
        waitFor(() -> woodpeckerCode.isShown(), 10);
        assertEquals("Som ynglefugl: NT (Næsten truet)", woodpeckerCode.getText().toString());

        // No texts, no image, no red-list code, no atlas
        SpeciesDetailsActivity unknown = open("904");
        // With nothing visible to wait for, the main looper is idled two seconds so loading has
        // ended before the exact comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the name rows and the website link remain once every row without data is hidden.
        assertEquals("Screen of SpeciesDetailsActivity:\n  Ukendt dagsommerfugl\n  Papilionoidea sp.\n"
                + "  Læs mere på hjemmesiden\n  Naturbasen\n", screen(unknown));
    }

    @Before
    public void startApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntilLoaded();
    }

    private static SpeciesDetailsActivity open(String speciesId) {
        Intent intent = new Intent().putExtra("INTENT_SPECIES_ID", speciesId); // as a search pick gives it
        return Robolectric.buildActivity(SpeciesDetailsActivity.class, intent).setup().get();
    }

    /** Picasso hands its images over after a short delay, so the clock moves on while waiting. */
    static void waitForImage(ImageView view, int colour) throws Exception {
        // A BitmapDrawable alone is not enough: pixel (1, 1) must carry the expected colour, which
        // tells photo, map and graph apart.
        waitTimed(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == colour);
    }
}
