/*
 * Runs ServerCommunicator against the test server from AppTest and checks sending, unread badges,
 * refused credentials, failures when the server is down, uploads and the bootstrap file. Each call
 * reports to a Result, a CompletableFuture that completes with the answer or fails with the error
 * text, so answer() blocks until the callback fires or ten seconds pass. Badges are read by asking
 * the server as the recipient.
 */
package com.zaldevo.telecoms.shik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** ServerCommunicator against the stand-in server: messages, unread counts, errors, bootstrap. */
public class ServerCommunicatorTest extends AppTest {
    private static String token(String user, String password) {
        // Credentials are the Base64 of "user:password", as in HTTP Basic authentication;
        // token("ada", "secret") encodes "ada:secret".
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    /** The callback's outcome: the answer, or the error's text as an exception. */
    private static class Result extends CompletableFuture<JSONObject> implements ServerCommunicator.JSONResultCallback {
        @Override public void onSuccess(JSONObject response) { complete(response); }
        /**
         * The error text becomes the exception's message, so get() throws an ExecutionException
         * whose cause carries that text.
         */
        @Override public void onError(String error) { completeExceptionally(new Exception(error)); }
        /**
         * If the callback never fires, get throws a TimeoutException after ten seconds rather than
         * hanging.
         */
        JSONObject answer() throws Exception { return get(10, TimeUnit.SECONDS); }
    }

    private static int badge(String user, String password) throws Exception {
        Result result = new Result();
        new ServerCommunicator(token(user, password)).getBadgeCount(result);
        return result.answer().getInt("badge");
    }

    @Test
    public void sentMessageIsCountedUntilTheRecipientReadsIt() throws Exception {
        Result sent = new Result();
        new ServerCommunicator(token("ada", "secret")).sendMessageToSpace(102, "Hi Alan", null, sent);
        assertEquals("OK", sent.answer().getString("status"));
        // The message to 102 raises that recipient's badge to 1, read with the recipient's own
        // credentials.
        assertEquals(1, badge("alan", "enigma"));

        // The recipient marks messages from 101 as read; this call takes no callback, so the test
        // waits for the server to record it before counting again.
        new ServerCommunicator(token("alan", "enigma")).sendMarkAsRead("101");
        waitFor("read mark", () -> !server.received("markNotificationAsRead").isEmpty());
        assertEquals(0, badge("alan", "enigma"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Result result = new Result();
        new ServerCommunicator(token("ada", "wrong")).getBadgeCount(result);
        try {
            result.answer();
            throw new AssertionError("answered");
        } catch (java.util.concurrent.ExecutionException e) {
            // Refused credentials reach onError with "Unauthorized", and the server never counts
            // activities for them.
            assertEquals("Unauthorized", e.getCause().getMessage());
        }
        assertTrue(server.received("countActivities").isEmpty());
    }

    @Test
    public void unreachableServerAnswersSendsAndUploadsWithAnError() throws Exception {
        // With the server stopped, both calls end in onError; the finally block restarts it on
        // ports 443 and 80 for later tests.
        server.stop();
        try {
            Result sent = new Result();
            new ServerCommunicator(token("ada", "secret")).sendMessageToSpace(102, "Hi Alan", null, sent);
            Result uploaded = new Result();
            new ServerCommunicator(token("ada", "secret")).uploadImageToServer(
                    java.io.File.createTempFile("note", ".txt"), "note.txt", "application/txt", uploaded);
            assertThrows(ExecutionException.class, sent::answer);
            assertThrows(ExecutionException.class, uploaded::answer);
        } finally {
            server.start(443, 80);
        }
    }

    @Test
    public void bootstrapFileComesBackParsed() throws Exception {
        bootstrap("{\"forceUpdate\":{\"lessThanVersion\":\"1000005\"}}");
        Result result = new Result();
        // The bootstrap file is fetched with a null token, that is, without credentials.
        new ServerCommunicator(null).loadBootstrapJSON(result);
        assertEquals("1000005", result.answer().getJSONObject("forceUpdate").getString("lessThanVersion"));
    }

    @Test
    public void uploadedAttachmentTravelsWithTheGroupMessage() throws Exception {
        java.io.File file = java.io.File.createTempFile("note", ".txt");
        java.nio.file.Files.writeString(file.toPath(), "notes");
        Result uploaded = new Result();
        new ServerCommunicator(token("ada", "secret")).uploadImageToServer(file, "note.txt", "application/txt", uploaded);
        // The id in the upload answer is the attachment id that the group message then carries.
        int id = uploaded.answer().getInt("id");
        assertEquals("notes", new String(server.upload(id)));

        Result sent = new Result();
        new ServerCommunicator(token("ada", "secret")).sendMessageTogroup(202, "see attached", id, sent);
        sent.answer();
        assertEquals(Integer.valueOf(id), server.messages().get(0).attachmentId);
        assertEquals(Integer.valueOf(202), server.messages().get(0).toGroup);
        // The group message counts as unread for another member of group 202.
        assertEquals(1, badge("grace", "cobol"));
    }
}
