package app.http;

import app.exception.ServiceException;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sends a request and turns the response into a ResponseType. Implementations add their own
 * headers or signing before sending.
 */
public interface HttpExecutor {

    /**
     * This method is used to execute a request sent to the server.
     *
     * @param request        HttpRequestBase request that is sent to the server.
     * @param settingsParser SettingsParser parser for the response returned by the server.
     * @return ResponseType response to the {@code request} sent.
     * @throws ServiceException might throw exception if the server does not answer with status 200.
     * @throws IOException      might throw exception if connection server cannot be performed.
     */
    ResponseType execute(HttpRequestBase request, SettingsParser<? extends ResponseType> settingsParser)
            throws ServiceException, IOException;
}
