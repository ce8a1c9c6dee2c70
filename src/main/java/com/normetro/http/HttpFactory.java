package com.normetro.http;

import android.util.Log;

import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.MessageFactory;

/**
 * Keeps one lazily created header factory and one message factory, each built by reflection from
 * pathName plus a relative class name. resetFactory drops both, so the next create call builds
 * them again from the current pathName.
 */
public class HttpFactory {

    private static final String LOG_TAG = "HttpFactory";

    /**
     * Message factory instance
     */
    private MessageFactory messageFactory = null;

    /**
     * Header factory instance
     */
    private HeaderFactory headerFactory = null;

    /**
     * Single instance of this factory
     */
    private static HttpFactory myFactory = null;

    /**
     * Path Name for Factories
     */
    private String pathName = "com.normetro";

    /**
     * Create a Factory class of the specified name and return an instance of it.
     * Be sure to have set the pathName prior to using this method!
     *
     * @param className
     * @return
     */
    private Object createHttpFactory(String className) {
        if (className == null) {
            throw new NullPointerException();
        }
        Class<?> cls;
        Object factory;
        try {
            // With the default pathName this loads
            // "com.normetro.http.header.impl.HeaderFactoryImpl". The class needs a public
            // no-argument constructor.
            cls = Class.forName(getPathName() + "." + className);
            factory = cls.newInstance();
        } catch (Exception e) {
            // Any failure is logged and turned into a null result, so callers get null instead of
            // an exception.
            Log.d(LOG_TAG, "The HTTP Factory: " + getPathName() + "." + className + " could not be instantiated. Ensure the Path Name has been set.", e);
            factory = null;
        }
        return factory;
    }

    /**
     * Disable the default constructor for this class
     */
    private HttpFactory() {
    }

    /**
     * Return a singleton instance of this class to the calling code
     *
     * @return HttpFactory singleton instance
     */
    public static synchronized HttpFactory getInstance() {
        if (myFactory == null) {
            myFactory = new HttpFactory();
        }
        return (myFactory);
    }

    /**
     * Instantiates a Header Factory
     *
     * @return Header-Factory instance
     */
    public HeaderFactory createHeaderFactory() {
        // A null result leaves the field null, so the next call tries again.
        if (headerFactory == null) {
            headerFactory = (HeaderFactory) createHttpFactory("http.header.impl.HeaderFactoryImpl");
        }
        return headerFactory;
    }

    /**
     * Instantiates a Message Factory
     *
     * @return Message-Factory instance
     */
    public MessageFactory createMessageFactory() {
        if (messageFactory == null) {
            messageFactory = (MessageFactory) createHttpFactory("http.message.MessageFactory");
        }
        return messageFactory;
    }

    /**
     * Returns the path name to be used for instantiating the factory classes
     *
     * @return The Path Name String value.
     */
    public String getPathName() {
        return (pathName);
    }

    /**
     * This method resets the factory for the creation of an alternate header/message type
     */
    public void resetFactory() {
        messageFactory = null;
        headerFactory = null;
    }

    /**
     * Set the path name to be used for locating the factory classes
     *
     * @param pathName
     */
    public void setPathName(String pathName) {
        // Cached factories are not cleared here; call resetFactory so the new path takes effect.
        this.pathName = pathName;
    }
}
