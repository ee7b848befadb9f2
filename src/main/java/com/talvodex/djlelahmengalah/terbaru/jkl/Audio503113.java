/*
 * Builds and fills the two managed dialogs that show track information. onCreateDialog makes the
 * info dialog (2) and an indeterminate progress dialog (3), and onPrepareDialog refills dialog 2
 * from the trackInfo fields each time it is shown. Callers set those fields and showingTrackInfo,
 * then call showDialog(2); prepareTrackInfoDialog copies each field into its view and hides empty
 * sections. handleStreamMetadata is the stream path: it turns a status result into title and
 * status text before showing the dialog.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The track info part of the third audio screen, as its helpers use it: ShowTrackInfoRunnable,
 * StreamInfoCallback, TrackInfoErrorRunnable and TrackInfoResultListener fill the trackInfo*
 * fields, close the progress dialog (3) and show the track info dialog (2). The screen body (its
 * list and player) is not written; setContentView() keeps the base's empty default.
 */
public class Audio503113 extends AndromoActivity {

    /**
     * Gate for prepareTrackInfoDialog: true from just before showDialog(2) until the dialog is
     * dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The texts for the dialog's sections. A null or empty value hides its section; an empty title
     * shows the no-title string instead.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical offset applied to the info view's scroll after it is filled;
     * resetTrackInfoScroll sets it to 0.
     */
    int trackInfoScrollY;
    /** The stream uri whose status page could not be read (StreamInfoCallback sets it). */
    volatile String lastBadHtml;
    /**
     * Created once, when dialog 2 is first built, and reused afterwards; it stays null until then,
     * which prepareTrackInfoDialog checks.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated with no parent because the AlertDialog provides the container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing the dialog either way ends showingTrackInfo.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                // Indeterminate, so it shows a spinner with no percentage.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                return dialog;
            }

            default:
                // Any other id goes to the base activity.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 the views are refilled on every show, which is how a dialog built for an
        // earlier track shows the current one.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            prepareTrackInfoDialog();
        }
    }

    /**
     * Drops the pending lookup. This screen holds none: the screen body that starts lookups is not
     * written.
     */
    void clearPendingTrackInfo() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info view from the fields; a section without text is hidden with its
     * heading and divider.
     */
    void prepareTrackInfoDialog() {
        // There are no views before the first onCreateDialog(2), and once the dialog is closed the
        // fields are stale, so in both cases the views are left alone.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        // Example: a title of "" or null shows the track_has_no_title string, while "Song" shows
        // Song.
        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        // The saved scroll is applied only when a description is shown; otherwise nothing is
        // posted.
        if (showSection(trackInfoDescription, R.id.description_heading, R.id.description_line,
                R.id.description_text)) {
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the new text has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private boolean showSection(String text, int headingId, int lineId, int textId) {
        // null and "" both count as no text, so either one hides the section.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        // A hidden section keeps its old text, but the text is not visible because the TextView is
        // set to GONE just below.
        if (shown) {
            textView.setText(text);
        }
        textView.setVisibility(visibility);
        return shown;
    }

    /**
     * Shows a live stream's status (StreamInfoCallback hands it on, on the main thread). Listener
     * counts appear only for a real result, not for null or TrackResult.empty(); the song title
     * goes under the item's title.
     */
    void handleStreamMetadata(AudioItem item, TrackResult result) {
        // Closes the progress dialog first so it is not left behind the info dialog.
        removeDialog(3);
        clearPendingTrackInfo();

        String shoutcast = "";
        // The comparison is by reference: only the very object returned by TrackResult.empty()
        // counts as no result.
        if (result != null && result != TrackResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Radio X" and song "Live Set" give "Radio X", two line
            // separators, then "Live Set"; an empty song title leaves just "Radio X".
            trackInfoTitle = (result.getSongTitle().length() > 0 ?
                    item.title + lineSep + lineSep + result.getSongTitle() : item.title);
            // Five lines joined by the line separator: online (status not 0) or offline; current
            // and unique listeners; peak; maximum; and bitrate.
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank on this path, so values from an earlier file
        // lookup do not show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // showDialog(2) leads to onPrepareDialog, which fills the views from the fields set above.
        showDialog(2);
    }
}
