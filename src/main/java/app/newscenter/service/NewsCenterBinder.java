/*
 * Android Binder giving a bound client one entry point, openSession, which passes the request
 * type, payload bundle and forwarding flag to the held service's requestData and returns that
 * service's response unchanged.
 */
package app.newscenter.service;

import android.os.Binder;
import android.os.Bundle;

import app.exception.ServiceException;
import app.response.ResponseType;

import com.jallenor.android.journalism.service.RediffNewsCenterService;

public class NewsCenterBinder extends Binder implements NewsCenterBinderContract {
    public RediffNewsCenterService service;

    public NewsCenterBinder(RediffNewsCenterService service) {
        this.service = service;
        service.getApplicationContext();
    }

    public ResponseType openSession(int type, Bundle payLoad, boolean shouldForward) throws ServiceException {
        return service.requestData(type, payLoad, shouldForward);
    }
}
