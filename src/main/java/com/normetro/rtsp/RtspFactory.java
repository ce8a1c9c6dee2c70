/*
 * Lazily builds and caches one header factory and one message factory by loading classes
 * reflectively from a configurable package path, all reached through one shared instance from
 * getInstance. Each class name is the path name, a dot and a fixed suffix. A failed load yields
 * null, and resetFactory drops the cached objects so a later create call loads them again.
 */
package com.normetro.rtsp;

import android.util.Log;

import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.MessageFactory;

public class RtspFactory {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "RtspFactory";
    /**
     * The single instance of the factory.
     */
    private static RtspFactory myFactory = null;
    private String pathName = "com.normetro";
    private MessageFactory messageFactory = null;
    private HeaderFactory headerFactory = null;

    private RtspFactory() {
    }

    /**
     * Returns null instead of throwing when the class cannot be found or instantiated; only a null
     * class name throws.
     */
    private Object createRtspFactory(String className) {
        if (className == null) {
            throw new NullPointerException();
        }

        // Instantiate the class relative to the path name

        Object factory;
        String factoryName = null;
        try {
            // The class name is the path name plus the suffix, e.g.
            // "com.normetro.rtsp.message.MessageFactory" by default.
            factoryName = getPathName() + "." + className;
            Class<?> factoryClass = Class.forName(factoryName);
            factory = factoryClass.newInstance();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "The RTSP Factory: " + getPathName() + "." + className
                    + " could not be instantiated. " + "Ensure the Path Name has been set.");
            factory = null;
        }
        return factory;
    }

    /**
     * Synchronized so concurrent first calls share one instance; the create methods below are not
     * synchronized.
     */
    public static synchronized RtspFactory getInstance() {
        if (myFactory == null) {
            myFactory = new RtspFactory();
        }

        return myFactory;

    }

    /**
     * A failed load leaves the field null, so the next call retries the load.
     */
    public HeaderFactory createHeaderFactory() {
        if (headerFactory == null) {
            // With the default path this loads "com.normetro.rtsp.header.impl.HeaderFactoryImpl".
            headerFactory = (HeaderFactory) createRtspFactory("rtsp.header.impl.HeaderFactoryImpl");
        }
        return headerFactory;
    }

    public MessageFactory createMessageFactory() {
        if (messageFactory == null) {
            messageFactory = (MessageFactory) createRtspFactory("rtsp.message.MessageFactory");
        }
        return messageFactory;
    }

    public String getPathName() {
        return pathName;
    }

    /**
     * Reset the {@link MessageFactory} and {@link HeaderFactory} objects created by this factory.
     */
    public void resetFactory() {
        messageFactory = null;
        headerFactory = null;
    }

    /**
     * Factories already cached keep their old classes until resetFactory is called.
     */
    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

}
