package app.newscenter.service;

import android.os.Bundle;

import app.exception.ServiceException;
import app.response.ResponseType;

/**
 * The binder's type as callers hold it; openSession is the one request entry point.
 */
public interface NewsCenterBinderContract {
    ResponseType openSession(int type, Bundle payLoad, boolean shouldForward) throws ServiceException;
}
