/*
 * Feeds SignupParser JSON answers whose fields sit under "@attributes" and checks the
 * ServerResponse it returns: with a responsecode it reports success, with the code as status text
 * plus the message and email; without one it reports failure with errorCode 1.
 */
package app.journalism.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.response.ServerResponse;
import j.b.JsonObject;

import org.junit.Test;

public class SignupParserTest {

    private static ServerResponse parse(String answer) throws Exception {
        // parseObject returns a plain Object, so the result is cast to ServerResponse.
        return (ServerResponse) new SignupParser().parseObject(new JsonObject(answer));
    }

    @Test
    public void readsTheServersAnswerByItsResponseCode() throws Exception {
        ServerResponse verify = parse("{\"@attributes\":{\"responsecode\":203,"
                + "\"message\":\"Verify your e-mail\",\"email\":\"ana@corp.example\"}}");
        assertTrue(verify.success);
        assertEquals("203", verify.statusMessage);
        assertEquals("Verify your e-mail", verify.resMessage);
        assertEquals("ana@corp.example", verify.email);

        ServerResponse noCode = parse("{\"@attributes\":{\"message\":\"busy\"}}");
        assertFalse(noCode.success);
        assertEquals(1, noCode.errorCode);
    }
}
