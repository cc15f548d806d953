package com.ibm.bluez.jcop.eclipse.internal.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

/**
 * A convenience class to cache images.
 * <p>
 * An image manager created for a widget is disposed when that widget is
 * disposed.
 * </p>
 */
public class ImageManager {

    /**
     * Keyed by descriptor, so repeated requests for an equal descriptor share one Image; every
     * cached Image is released in dispose.
     */
    private Map imageMap = new HashMap(); // ImageDescriptor -> Image
    private Device device;
    private boolean disposed;

    /**
     * ImageManager constructor which takes a Device.
     * @param device a device instance used to create SWT images.
     */
    public ImageManager(final Device device) {
        this.device = device;
        // A manager built on an already disposed device starts disposed and only ever returns
        // null.
        this.disposed = device.isDisposed();
    }

    /**
     * ImageManager constructor which takes a Widget and auto-disposes of
     * allocated images on Widget dispose.
     * 
     * @param widget a Widget which is tracked for dispose and used to construct the image manager.
     */
    public ImageManager(final Widget widget) {
        this.device = widget.getDisplay();
        widget.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                dispose();
            }
        });
        // Disposal of the widget disposes every cached image, so images from this manager must not
        // outlive the widget.
        this.disposed = device.isDisposed();
    }

    public void dispose() {
        for (Iterator it = imageMap.values().iterator(); it.hasNext();) {
            ((Image) it.next()).dispose();
        }
        imageMap.clear();
        disposed = true;
    }

    public Image getImage(final ImageDescriptor descriptor) {
        // After dispose, or for a null descriptor, no image is created and null is returned.
        if (disposed || descriptor == null) { return null; }
        Image i = (Image) imageMap.get(descriptor);
        if (i == null) {
            // The true flag asks JFace for a default image instead of null when the descriptor
            // cannot load its data.
            i = descriptor.createImage(true, device);
            imageMap.put(descriptor, i);
        }
        return i;
    }

}
