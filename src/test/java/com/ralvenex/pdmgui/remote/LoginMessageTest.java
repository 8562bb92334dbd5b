/*
 * Checks the client's message layer in both directions. A LoginRequest's text is framed by
 * Message, read back from the frame bytes through the stream constructor, and its body is searched
 * for the fields the server needs. Reply strings go through ResponseFactory, which picks the
 * response class from the reply's activity and fills it from the data element. Two more cases
 * expect refusal: a frame with one header byte overwritten, and a reply with no status element.
 */
package com.ralvenex.pdmgui.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.remote.templates.TemplateListResponse;
import com.ralvenex.pdmgui.remote.utils.LoginRequest;
import com.ralvenex.pdmgui.remote.utils.LoginResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A login request framed by Message, and the reply parsed by ResponseFactory. */
class LoginMessageTest {

    @Test
    void loginRequestIsFramedAndItsReplyParsed() throws IOException {
        LoginRequest request = new LoginRequest();
        request.setLoginUser("admin");
        request.setPassword("secret");
        request.setPageId(7);
        // The request text is encoded as UTF-8 and framed; getData gives the bytes as they would
        // be written to the connection.
        Message sent = new Message(request.getRequestString().getBytes(StandardCharsets.UTF_8));

        // Reading the same bytes back through the stream constructor proves that the framing
        // round-trips; getBody is the payload without the frame.
        Message received = new Message(new ByteArrayInputStream(sent.getData()));
        String body = new String(received.getBody(), StandardCharsets.UTF_8);
        assertTrue(body.contains("<activityid>1010</activityid>"), body);
        // The user and password must be adjacent and in this order, so the assertion also pins the
        // element layout.
        assertTrue(body.contains("<userid>admin</userid><password>secret</password>"), body);

        String reply = "<application type=\"response\"><pageid>7</pageid><activityid>1010</activityid><type>normal</type>"
                + "<status>200</status><data><accesspermission>1</accesspermission><siteid>Main</siteid></data></application>";
        // The cast holds only if the factory maps activity 1010 to LoginResponse; the reply's
        // pageid 7 comes back as the request id.
        LoginResponse response = (LoginResponse) new ResponseFactory().create(reply);
        assertEquals(7, response.getRequestId());
        assertEquals(200, response.getStatus());
        assertEquals("1", response.getAccessPermission());
        assertEquals("Main", response.getSiteId());
        // A reply with no licence elements must give an empty list, not null.
        assertTrue(response.getLicenses().isEmpty());
    }

    @Test
    void templateListReplyWithWhitespaceBetweenTemplatesGivesOnlyItsTemplates() {
        // The newlines and indentation between elements become whitespace text nodes; the parser
        // must skip them and yield exactly two templates in document order.
        String reply = "<application type=\"response\"><pageid>3</pageid><activityid>1600</activityid><type>normal</type><status>200</status>\n"
                + "<data>\n  <templates>\n"
                + "    <template><templateid>Standard</templateid><devicetype>DT100</devicetype><parameterversion>1.0</parameterversion></template>\n"
                + "    <template><templateid>Desk</templateid><devicetype>DT200</devicetype><parameterversion>3.0</parameterversion></template>\n"
                + "  </templates>\n</data>\n</application>";
        TemplateListResponse response = (TemplateListResponse) new ResponseFactory().create(reply);
        assertEquals(List.of("Standard DT100 1.0", "Desk DT200 3.0"), response.getTemplateList().stream()
                .map(t -> t.templateId + " " + t.deviceType + " " + t.parameterVersion).toList());
    }

    @Test
    void frameWithWrongVersionIsRefused() {
        byte[] frame = new Message("<x/>".getBytes(StandardCharsets.UTF_8)).getData();
        // Overwriting byte 5 of an otherwise valid frame must make the stream constructor throw
        // IOException rather than return a Message.
        frame[5] = 2;
        assertThrows(IOException.class, () -> new Message(new ByteArrayInputStream(frame)));
    }

    @Test
    void replyWithoutStatusIsRefused() {
        // A reply that lacks the status element is rejected with IllegalArgumentException instead
        // of being given a default status.
        assertThrows(IllegalArgumentException.class, () -> new ResponseFactory()
                .create("<application><pageid>1</pageid><activityid>1010</activityid><type>normal</type><data/></application>"));
    }
}
