/*
 * Shows the details of one species, read from the local database by the string id in the
 * arguments, and completes the page with several independent loads. Text rows are filled at once.
 * Picasso fetches the distribution map and the observation-time graph, one callback sets the
 * photographer credit and main image, another shows the red-list status, and a background thread
 * turns the atlas placeholder into a link. The network callbacks write into the shared root view,
 * so they check that the fragment's activity is still present before touching it. Tapping the
 * image opens the gallery with the same arguments, and logged-in users get a menu item that starts
 * a new observation for this species.
 */
package com.obnefen.naturbasen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.ImageHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.AtlasItem;
import com.obnefen.naturbasen.model.ImageInfo;
import com.obnefen.naturbasen.model.RedListCode;
import com.obnefen.naturbasen.model.RedListCodeDTO;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.network.NatureCallback;

import java.util.Iterator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpeciesDetailsFragment extends NaturBaseFragment {

    public static final String TAG = SpeciesDetailsFragment.class.getName();

    // -- Object for details page
    private Species species = null;
    /**
     * Written by the atlas lookup thread when it finds an item whose id matches the species' atlas
     * id, then read by the UI-thread runnable that builds the link. Null means no match was found,
     * and the placeholder text stays.
     */
    private AtlasItem atlasItem = null;

    // -- New instance constructor for creating fragment with arguments
    public static SpeciesDetailsFragment newInstance(Bundle bundle) {
        SpeciesDetailsFragment speciesDetailsFragment = new SpeciesDetailsFragment();
        speciesDetailsFragment.setArguments(bundle);
        return speciesDetailsFragment;
    }

    private String getSpeciesId() {
        // "-1" is the id searched for when the arguments lack INTENT_SPECIES_ID. The getter is
        // also called again by the read-more button.
        String speciesId = "-1";

        if (getArguments() != null && getArguments().containsKey("INTENT_SPECIES_ID")) {
            speciesId = getArguments().getString("INTENT_SPECIES_ID");
        }
        return speciesId;
    }

    // -- General variables
    private View root;

    // -- Image
    private ImageView imageView;

    // -- Read more button
    private Button readMoreButton;

    // -- Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // -- Views
        root = inflater.inflate(R.layout.fragment_species_details, container, false);

        // -- Details object
        species = NaturApplication.getInstance().getDbHelper().searchInSpeciesById(getSpeciesId());
        // No matching species leaves the inflated layout unfilled: no listeners, menu or network
        // requests are set up.
        if (species == null) {
            return root;
        }

        // -- VISIBILITY LOGGED IN
        if (UserHelper.getInstance().isLoggedIn()) {
            // The options menu holds the new-observation item, so only logged-in users can reach
            // openNewObservation.
            setHasOptionsMenu(true);
        }

        //map
        loadMap(species);

        //graph
        loadGraph(species);

        // -- Fill textviews
        setTextOnTextView(root, R.id.fragment_species_details_name, species.getName());
        setTextOnTextView(root, R.id.fragment_species_details_latin_name, species.getLatinName());

        // Must run after root is assigned, since the method looks up its views there.
        showAtlasTextIfNeeded(species);

        setTextOnTextViewRow(root, R.id.fragment_species_details_characteristics, R.id.fragment_species_details_characteristics_label, species.getCharacteristics());
        setTextOnTextViewRow(root, R.id.fragment_species_details_mistaken_identity, R.id.fragment_species_details_mistaken_identity_label, species.getMistakenIdentity());
        setTextOnTextViewRow(root, R.id.fragment_species_details_biology, R.id.fragment_species_details_biology_label, species.getBiology());
        setTextOnTextViewRow(root, R.id.fragment_species_details_dissemination, R.id.fragment_species_details_dissemination_label, species.getDissemination());
        setTextOnTextViewRow(root, R.id.fragment_species_details_typical_time_of_observation, R.id.fragment_species_details_typical_time_of_observation_label, species.getTypicalTimeOfObservation());
        setTextOnTextViewRow(root, R.id.fragment_species_details_habitat, R.id.fragment_species_details_habitat_label, species.getHabitat());
        setTextOnTextViewRow(root, R.id.fragment_species_details_variation, R.id.fragment_species_details_variation_label, species.getVariation());

        // -- Show "more" buttons where needed, once the layout is done
        root.post(new Runnable() {
            @Override
            public void run() {
                // Each call pairs a row's button id with the text view filled above for the same
                // field.
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_characteristics_button, R.id.fragment_species_details_characteristics);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_mistaken_identity_button, R.id.fragment_species_details_mistaken_identity);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_biology_button, R.id.fragment_species_details_biology);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_dissemination_button, R.id.fragment_species_details_dissemination);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_typical_time_of_observation_button, R.id.fragment_species_details_typical_time_of_observation);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_habitat_button, R.id.fragment_species_details_habitat);
                showMoreButtonIfNeeded(root, R.id.fragment_species_details_variation_button, R.id.fragment_species_details_variation);
            }
        });

        // -- Image
        imageView = root.findViewById(R.id.fragment_species_details_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), SpeciesDetailsGalleryActivity.class);
                // Forwards this fragment's own arguments, so the gallery receives the same
                // INTENT_SPECIES_ID string.
                intent.putExtras(SpeciesDetailsFragment.this.getArguments());
                startActivity(intent);
            }
        });

        // -- Link to the species page on the website
        readMoreButton = root.findViewById(R.id.fragment_species_read_more_button);
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String speciesId = getSpeciesId();
                // getSpeciesId falls back to "-1", so null only occurs when the key is present but
                // maps to null.
                if (speciesId == null) return;

                // The species id is appended to the portal's species path, followed by a
                // mobile-app segment and a login query flag.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.species-portal.example/art/" + speciesId + "/mobileapp?login=1"));
                startActivity(intent);
            }
        });

        // -- Loading photographer info async
        NaturApplication.getInstance().getNatureService().getImageInfo(species.getId(), new NatureCallback<ImageInfo>() {
            @Override
            public void success(ImageInfo imageInfo, Response response) {
                // The response can arrive after the user has left the page. Without this check,
                // getString and the view updates would run on a detached fragment.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The credit line is only changed when a name is present, but the image path is
                // loaded either way.
                if (imageInfo.getPhotographerName() != null) {
                    setTextOnTextView(root, R.id.fragment_species_details_image_title, getString(R.string.species_details_image_title) + " " + imageInfo.getPhotographerName());
                }

                ImageHelper.loadImage(getActivity(), imageView, imageInfo.getImagePath());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Another independent request; its views stay hidden unless a recognised code comes back.
        showRedListCodeIfNeeded(species);

        return root;
    }

    /**
     * Requests the species' red-list code and reveals the label and text view only when the code
     * parses to a RedListCode constant with a description. Birds, recognised by the group name
     * "fugle" in any letter case, get a breeding line and optionally a migratory line, each
     * coloured red inline when threatened. Other groups get one formatted string, and the whole
     * view turns red when threatened.
     */
    private void showRedListCodeIfNeeded(Species species) {
        final String groupName = species.getGroupName();
        NaturApplication.getInstance().getNatureService().getRedListCode(species.getId(), new NatureCallback<RedListCodeDTO>() {
            @Override
            public void success(final RedListCodeDTO redListDTO, Response response) {

                String codeString = redListDTO.getCode();
                if (codeString == null) return;

                RedListCode code;
                try {
                    // valueOf throws for a string naming no constant. Any exception ends the
                    // callback quietly with the views still hidden.
                    code = RedListCode.valueOf(codeString);
                } catch (Exception e) {
                    return;
                }

                // Checked only after parsing, just before the first use of the activity for the
                // description.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                final String description = code.getDescription(getActivity());
                if (description == null) return;
                final boolean threatened = code.isThreatened();

                root.findViewById(R.id.fragment_species_details_red_list_code_label).setVisibility(View.VISIBLE);
                TextView codeTextView = root.findViewById(R.id.fragment_species_details_red_list_code);
                codeTextView.setVisibility(View.VISIBLE);

                final Spanned codeText;
                boolean isBird = (groupName != null && groupName.toLowerCase().equals("fugle"));

                if (isBird) {
                    // The breeding line shows the raw code string from the response, while the
                    // migratory line below uses the enum's getValueString.
                    Spanned breedingCodeText = new SpannableString(redListDTO.getCode() + " (" + description + ")");
                    if (threatened) {
                        // Wrapping only this part in a font tag colours just the code, not the
                        // leading description. This is why the red text colour at the end is not
                        // applied to birds.
                        breedingCodeText = Html.fromHtml("<font color=\"red\">" + breedingCodeText + "</font>");
                    }
                    Spanned breedingDescriptionText = new SpannableString(getActivity().getString(R.string.red_list_code_description_as_breeding_bird) + " ");
                    breedingDescriptionText = (Spanned) TextUtils.concat(breedingDescriptionText, breedingCodeText);

                    // Stays empty when there is no migration code, or one that names no
                    // RedListCode constant, so the concat below adds nothing.
                    Spanned migratoryDescriptionText = SpannableString.valueOf("");

                    String migratoryCodeString = redListDTO.getMigrationCode();
                    RedListCode migratoryCode = null;
                    try {
                        if (migratoryCodeString != null) migratoryCode = RedListCode.valueOf(migratoryCodeString);
                    } catch (Exception e) {
                        // left out like a missing code
                    }
                    if (migratoryCode != null) {
                        Spanned migratoryCodeText = new SpannableString(migratoryCode.getValueString() + " (" + migratoryCode.getDescription(getContext()) + ")");
                        if (migratoryCode.isThreatened()) {
                            migratoryCodeText = Html.fromHtml("<font color=\"red\">" + migratoryCodeText + "</font>");
                        }
                        migratoryDescriptionText = new SpannableString("\n" + getActivity().getString(R.string.red_list_code_description_as_migratory_bird) + " ");
                        migratoryDescriptionText = (Spanned) TextUtils.concat(migratoryDescriptionText, migratoryCodeText);
                    }
                    // For example, with both codes the text reads: breeding label, first code and
                    // description, then a new line with the migratory label, second code and
                    // description. With no usable migration code, the empty span adds nothing.
                    codeText = (Spanned) TextUtils.concat(breedingDescriptionText, migratoryDescriptionText);
                } else {
                    codeText = new SpannableString(getActivity().getString(R.string.red_list_code_description, redListDTO.getCode(), description));
                }

                codeTextView.setText(codeText, TextView.BufferType.SPANNABLE);

                // Non-birds are coloured as a whole view; threatened birds already carry red
                // spans. The colour is never reset here, so other cases keep the layout's default.
                if (threatened && !isBird) {
                    codeTextView.setTextColor(Color.RED);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Atlas id 0 means the species has no atlas entry, and the views stay hidden. Otherwise the
     * label and a placeholder ending in " ..." are shown at once. A background thread then fetches
     * the atlas item list, searches it linearly for the matching id, and posts the link text back
     * to the UI thread.
     */
    private void showAtlasTextIfNeeded(final Species species) {
        if (species.getAtlasId() == 0) return;

        root.findViewById(R.id.fragment_species_details_atlas_label).setVisibility(View.VISIBLE);
        final TextView textView = root.findViewById(R.id.fragment_species_details_atlas);
        textView.setText(getResources().getString(R.string.species_details_atlas_text) + " ...");
        textView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // getAtlasItems is called without a callback and its result is iterated
                    // directly, so it runs on this thread instead of blocking the main thread. A
                    // RetrofitError is logged and leaves atlasItem null.
                    Iterator<AtlasItem> iterator = NaturApplication.getInstance().getNatureService().getAtlasItems().iterator();
                    while (iterator.hasNext()) {
                        AtlasItem item = iterator.next();
                        if (item.getId() == species.getAtlasId()) {
                            SpeciesDetailsFragment.this.atlasItem = item;
                            break;
                        }
                    }
                } catch (RetrofitError error) {
                    Log.e(TAG, "Atlas request retrofit error");
                }

                // The fragment may have been detached while the request was running
                if (atlasItem == null || getActivity() == null) return;

                // View changes must happen on the UI thread, so the finished text is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The link target is the atlas item's species URL followed by the species
                        // id and a #map anchor. For URL prefix P and id 42 it becomes P42#map,
                        // shown with the atlas item's name as link text.
                        String text = getResources().getString(R.string.species_details_atlas_text) + " <a href=\"" + atlasItem.getUrlSpecies() + species.getId() + "#map\">" + atlasItem.getName() + "</a>.";
                        textView.setClickable(true);
                        // LinkMovementMethod makes the anchor tappable; without it the link would
                        // display but not respond to taps.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        textView.setText(Html.fromHtml(text));
                    }
                });
            }
        }).start();
    }


    /**
     * Makes two loads into the same view. First comes the bundled blank map drawable, then the
     * server map, whose URL is the configured prefix plus the species id and ".jpg" (for example,
     * the prefix plus "42.jpg").
     */
    private void loadMap(Species species) {
        String imgURL = getResources().getString(R.string.server_image_map_url) + species.getId() + ".jpg";
        ImageView imageView = root.findViewById(R.id.fragment_species_details_dissemination_map);
        Picasso.get()
                .load(R.drawable.blankkort)
                .fit()
                .centerInside()
                .into(imageView);
        Picasso.get()
                .load(imgURL)
                .fit()
                .centerInside()
                .into(imageView);
    }

    /**
     * Same pattern as loadMap with the blank graph drawable, except that the server URL is the
     * prefix plus the species id with no file extension.
     */
    private void loadGraph(Species species) {
        String imgURL = getResources().getString(R.string.server_image_graph_url) + species.getId();
        ImageView imageView = root.findViewById(R.id.fragment_species_details_typical_time_of_observation_graph);
        Picasso.get()
                .load(R.drawable.blankgraf)
                .fit()
                .centerInside()
                .into(imageView);
        Picasso.get()
                .load(imgURL)
                .fit()
                .centerInside()
                .into(imageView);
    }


    // -- Action bar menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            // Only the new-observation item is handled here; any other item goes to the
            // superclass.
            case R.id.main_menu_details_observation:
                openNewObservation();
                return true;

        }

        return super.onOptionsItemSelected(menuItem);
    }


    private void openNewObservation() {
        Bundle extras = new Bundle();
        // The whole Species object travels as a Serializable extra under INTENT_SPECIES, not just
        // its id.
        extras.putSerializable("INTENT_SPECIES", species);

        Intent intent = new Intent(getActivity(), ObservationCreateNewLocationActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
