/*
 * Opens ShareActivity with ACTION_SEND intents and checks the contact lists it shows, the uploads
 * it makes for files and the messages it sends to picked users and groups. share() builds the
 * intent, starts the activity and returns once the contact list has been asked for. rows() lays
 * the RecyclerView out on a fixed 480×4000 area so its rows exist as child views, and click() taps
 * a row by its shown text. conversations() sends one user message and one group message first, so
 * the recent list holds a user and a group. Contact search runs in SearchActivity, whose result
 * the test hands back to ShareActivity by hand.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SharingApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 and 11: sharing to contacts, with the contact search. */
public class ShareTest extends AppTest {
    private ShareActivity share(String type, String text, Uri stream) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).setClassName(app, ShareActivity.class.getName());
        // Text and stream are both optional, so one helper builds text shares, file shares and
        // empty ones.
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) intent.putExtra(Intent.EXTRA_STREAM, stream);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The activity is returned only after the contact list has been requested and settle() has
        // run, so its rows can be read at once.
        waitFor("lists", () -> !server.received("getMobileContactList").isEmpty());
        settle();
        return activity;
    }

    /** The rows the list shows: their name, or their section letter and name. */
    private static List<String> rows(RecyclerView list) {
        // RecyclerView creates its child views only when measured and laid out, and 4000 px of
        // height leaves room for every row these tests show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // On contact rows displayName holds the section letter; when it is non-empty it
            // prefixes the name with a space, so letter G gives "G " before the name.
            TextView letter = row.findViewById(R.id.displayName);
            // Each child adds one entry for every one of these ids it contains; a row with none of
            // them adds nothing.
            for (int id : new int[] {R.id.recentContact_name, R.id.favContact_name, R.id.contact_name, R.id.section_header}) {
                TextView name = row.findViewById(id);
                if (name != null) rows.add((letter != null && letter.length() > 0 ? letter.getText() + " " : "") + name.getText());
            }
        }
        return rows;
    }

    private static void click(RecyclerView list, String name) {
        List<String> rows = rows(list);
        // indexOf takes the first match, so a name listed twice, as recent and as contact, clicks
        // its first row. The entry index equals the child index only while each child adds exactly
        // one entry.
        list.getChildAt(rows.indexOf(name)).performClick();
    }

    private void conversations() throws Exception {
        // The answers to these sends are not used; the test waits on the server's message count
        // instead.
        ServerCommunicator.JSONResultCallback ignore = new ServerCommunicator.JSONResultCallback() {
            @Override public void onSuccess(JSONObject response) { }
            @Override public void onError(String error) { }
        };
        new ServerCommunicator(IncomingCallTest.ADA_TOKEN).sendMessageToSpace(102, "Hi", null, ignore);
        new ServerCommunicator(IncomingCallTest.ADA_TOKEN).sendMessageTogroup(201, "Hello all", null, ignore);
        waitFor("conversations", () -> server.messages().size() == 2);
    }

    @Test
    public void sharedTextGoesToThePickedUserAndGroup() throws Exception {
        login("ada", "secret");
        conversations();
        ShareActivity activity = share("text/plain", "https://example.org/paper", null);
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The order is the recent user, the recent group, the Contacts header, then the contacts,
        // each with its section letter where one is shown.
        assertEquals(List.of("Alan Turing", "Analytical Engine", "Contacts", "Alan Turing", "G Grace Hopper"), rows(list));

        // reset clears what the server has recorded, so the sends below are the only ones read.
        server.reset();
        click(list, "Alan Turing");
        click(list, "Analytical Engine");
        // Picks are shown in pick order, joined by ", ".
        assertEquals("Alan Turing, Analytical Engine", ((TextView) activity.findViewById(R.id.selected_users_text)).getText().toString());
        activity.findViewById(R.id.send_button).performClick();
        waitFor("closed", activity::isFinishing);
        assertEquals("https://example.org/paper", server.received("sendTextMessageBroadcast").get(0).getString("message"));
        assertEquals(102, server.received("sendTextMessageBroadcast").get(0).getInt("participantId"));
        // A user receives the text through sendTextMessageBroadcast with participantId, and a
        // group through sendTextMessageToThreadBroadcast with threadId.
        assertEquals(201, server.received("sendTextMessageToThreadBroadcast").get(0).getInt("threadId"));
    }

    @Test
    public void sharedJpegIsUploadedAndTheMessageCarriesIt() throws Exception {
        login("ada", "secret");
        conversations();
        File jpeg = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareActivity activity = share("image/jpeg", null, Uri.fromFile(jpeg));
        // The shared image is uploaded as soon as the screen opens, before any contact is picked.
        waitFor("upload", () -> !server.received("uploadAttachment").isEmpty());
        settle();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        click(list, "Alan Turing");
        activity.findViewById(R.id.send_button).performClick();
        waitFor("sent", () -> server.received("sendTextMessageBroadcast").size() == 2);
        // Index 1, because the message to 102 from conversations() is already the first broadcast
        // entry.
        JSONObject sent = server.received("sendTextMessageBroadcast").get(1);
        assertTrue(server.upload(sent.getInt("attachmentId")).length > 0);
    }

    @Test
    public void pictureAndFileSharedAsContentLinksAreUploadedAndSent() throws Exception {
        login("ada", "secret");
        conversations();
        // One SharingApp provider class serves both authorities, one for each kind of link.
        Robolectric.setupContentProvider(SharingApp.class, "org.example.notes.files");
        Robolectric.setupContentProvider(SharingApp.class, "org.example.docs.files");
        File dir = Files.createTempDirectory("other-app").toFile();
        File picture = new File(dir, "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File quote = new File(dir, "quote.pdf");
        Files.writeString(quote.toPath(), "%PDF-1.4 quote");
        // The absolute path follows the provider's path prefix, so "/shared" plus the temp path of
        // pic.jpg forms the URI path.
        Uri pictureUri = Uri.parse("content://org.example.notes.files/shared" + picture.getAbsolutePath());
        Uri quoteUri = Uri.parse("content://org.example.docs.files/docs" + quote.getAbsolutePath());

        int sent = server.received("sendTextMessageBroadcast").size();
        ShareActivity activity = null;
        for (Uri item : List.of(pictureUri, quoteUri)) {
            int uploads = server.received("uploadAttachment").size();
            activity = share(item == pictureUri ? "image/jpeg" : "application/pdf", null, item);
            waitFor("upload", () -> server.received("uploadAttachment").size() > uploads);
            settle();
            click(activity.findViewById(R.id.recycleView), "Alan Turing");
            activity.findViewById(R.id.send_button).performClick();
            // before keeps the old count while sent moves on, so each wait needs one more
            // broadcast. After both items sent equals the initial count plus 2, which makes sent-2
            // the picture's message and sent-1 the document's.
            int before = sent++;
            waitFor("sent", () -> server.received("sendTextMessageBroadcast").size() > before);
        }
        // activity holds the last screen opened, the PDF share, whose file name is shown.
        assertEquals("quote.pdf", ((TextView) activity.findViewById(R.id.fileTextView)).getText().toString());
        List<JSONObject> messages = server.received("sendTextMessageBroadcast");
        byte[] picturePosted = server.upload(messages.get(sent - 2).getInt("attachmentId"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(picturePosted, 0, picturePosted.length);
        // The picture arrives decodable and still 40 px wide, so a small image is posted at its
        // own size.
        assertEquals(40, uploaded.getWidth());
        assertArrayEquals(Files.readAllBytes(quote.toPath()), server.upload(messages.get(sent - 1).getInt("attachmentId")));
    }

    @Test
    public void linksTheOtherAppCannotOpenAreNotUploaded() throws Exception {
        login("ada", "secret");
        Robolectric.setupContentProvider(SharingApp.class, "org.example.docs.files");
        // The file is never written, so the provider has nothing to open at that path.
        File gone = new File(Files.createTempDirectory("other-app").toFile(), "gone");
        for (String type : new String[] {"image/jpeg", "application/pdf"}) {
            ShareActivity activity = share(type, null, Uri.parse("content://org.example.docs.files/docs" + gone.getAbsolutePath()));
            // A link that cannot be read leaves the screen open, and nothing is uploaded for
            // either the image or the PDF type.
            assertFalse(activity.isFinishing());
        }
        assertTrue(server.received("uploadAttachment").isEmpty());
    }

    @Test
    public void textShareWithoutTextClosesTheScreen() {
        login("ada", "secret");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setClassName(app, ShareActivity.class.getName());
        // A text share with no EXTRA_TEXT finishes the screen during setup.
        assertTrue(Robolectric.buildActivity(ShareActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void sharedPdfShowsItsIconAndName() throws Exception {
        login("ada", "secret");
        // The PDF goes into the temp directory, found as the parent of a fresh temp file, so it
        // keeps the exact name report.pdf.
        File pdf = new File(File.createTempFile("dir", "").getParent(), "report.pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4");
        ShareActivity activity = share("application/pdf", null, Uri.fromFile(pdf));
        ImageView icon = activity.findViewById(R.id.fileIcon);
        // getCreatedFromResId gives the drawable resource the icon was built from.
        assertEquals(R.drawable.pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("report.pdf", ((TextView) activity.findViewById(R.id.fileTextView)).getText().toString());
    }

    @Test
    public void eleventhPickShowsTheLimit() throws Exception {
        login("ada", "secret");
        conversations();
        ShareActivity activity = share("text/plain", "hello", null);
        ArrayList<User> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten users come back from the picker in one result, which fills the limit.
            ten.add(new User(500 + i, "CONTACTS", "User " + i, "test", true, 2, false, false, UserType.USER, false, "", "", ""));
        }
        Intent picked = new Intent().putExtra("com.zaldevo.telecoms.shik.selected", ten);
        activity.findViewById(R.id.buttonOpenNewActivity).performClick();
        // The ten picks reach the share screen as the result of the activity the button started,
        // with result code 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1, picked);
        // Tapping an eleventh contact raises the limit alert rather than adding the contact.
        click(activity.findViewById(R.id.recycleView), "Analytical Engine");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can share with at most 10 contacts.", shadowOf(alert).getTitle().toString());
    }

    @Test
    public void searchFindsAContactAndTheShareScreenSendsToIt() throws Exception {
        login("ada", "secret");
        ShareActivity share = share("text/plain", "hello", null);
        share.findViewById(R.id.buttonOpenNewActivity).performClick();
        Intent toSearch = shadowOf(share).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        ((SearchView) search.findViewById(R.id.searchViewTop)).setQuery("hop", false);
        // The wait needs the latest searchToForward request to carry a keyword, because earlier
        // requests may have none.
        waitFor("search", () -> !server.received("searchToForward").isEmpty()
                && server.received("searchToForward").get(server.received("searchToForward").size() - 1).has("keyword"));
        settle();
        RecyclerView results = search.findViewById(R.id.recycleSearchView);
        assertEquals("Grace Hopper", rows(results).get(0));
        click(results, "Grace Hopper");
        // Clicking a result finishes the search screen and leaves the picked contact in its result
        // intent.
        assertTrue(search.isFinishing());

        // The search screen's result code and intent are delivered to the share screen, as the
        // system would deliver them when the search screen finishes.
        shadowOf(share).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        share.findViewById(R.id.send_button).performClick();
        waitFor("sent", () -> !server.received("sendTextMessageBroadcast").isEmpty());
        // The contact found by the search is user 103.
        assertEquals(103, server.received("sendTextMessageBroadcast").get(0).getInt("participantId"));
    }

    @Test
    public void withoutAnAccountTheAlertClosesTheScreen() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")
                .setClassName(app, ShareActivity.class.getName());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Without a login the screen shows this alert, and its positive button is what closes the
        // screen.
        assertEquals("Log in to the app before sharing.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The effect of the click is posted to the main looper, so the looper is run before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
