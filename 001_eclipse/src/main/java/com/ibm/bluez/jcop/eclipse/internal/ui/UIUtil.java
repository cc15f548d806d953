/*
 * Static helpers for building SWT layouts, labels, menus and dialogs, and for formatting localized
 * messages. Most layout helpers treat -1 as "leave the SWT default". Two private UIJob subclasses
 * let findView and openPerspective touch the workbench on the UI thread while the caller, if it
 * waits, blocks on join().
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.progress.UIJob;

/**
 * Contains convenience methods for creating UI elements.
 */
public class UIUtil {

    public static GridLayout gridLayout(
            final int numCols,
            final int marginWidth,
            final int marginHeight) {
        return gridLayout(numCols, marginWidth, marginHeight, -1, -1);
    }

    /**
     * Each argument equal to -1 leaves GridLayout's own default. For example, gridLayout(2, 0, -1,
     * 5, -1) zeroes only marginWidth and sets horizontalSpacing to 5.
     */
    public static GridLayout gridLayout(
            final int numCols,
            final int marginWidth,
            final int marginHeight,
            final int horizontalSpacing,
            final int verticalSpacing) {
        GridLayout gl = new GridLayout(numCols, false);
        if (marginHeight != -1) {
            gl.marginHeight = marginHeight;
        }
        if (marginWidth != -1) {
            gl.marginWidth = marginWidth;
        }
        if (horizontalSpacing != -1) {
            gl.horizontalSpacing = horizontalSpacing;
        }
        if (verticalSpacing != -1) {
            gl.verticalSpacing = verticalSpacing;
        }
        return gl;
    }

    public static FillLayout fillLayout() {
        return new FillLayout();
    }

    public static GridLayout gridLayout(final int numCols) {
        return new GridLayout(numCols, false);
    }

    public static GridData gridData(final int style) {
        return gridData(style, 1, 1);
    }

    public static GridData gridData(
            final int style,
            final int horizontalSpan,
            final int verticalSpan) {
        return gridData(style, horizontalSpan, verticalSpan, -1, -1);
    }

    /**
     * The hints are copied even when -1. SWT.DEFAULT is -1, so -1 means "use the computed size".
     */
    public static GridData gridData(
            final int style,
            final int horizontalSpan,
            final int verticalSpan,
            final int widthHint,
            final int heightHint) {
        GridData gd = new GridData(style);
        gd.horizontalSpan = horizontalSpan;
        gd.verticalSpan = verticalSpan;
        gd.widthHint = widthHint;
        gd.heightHint = heightHint;
        return gd;
    }

    // TODO this sucks; MessageFormat reuse instead?
    public static String msg(final String res, final String arg1) {
        // The key is resolved through JCPlugin.getString, and its {0}..{n} placeholders are filled
        // from the arguments in order.
        return MessageFormat.format(JCPlugin.getString(res), new String[] {
                arg1
        });
    }

    // TODO this sucks; MessageFormat reuse instead?
    public static String msg(final String res, final String arg1, final String arg2) {
        return MessageFormat.format(JCPlugin.getString(res), new String[] {
                arg1,
                arg2
        });
    }

    // TODO this sucks; MessageFormat reuse instead?
    public static String msg(final String res, final String arg1, final String arg2,
            final String arg3) {
        return MessageFormat.format(JCPlugin.getString(res), new String[] {
                arg1,
                arg2,
                arg3
        });
    }

    /**
     * Utility method to set the enabled and disabled ImageDescriptors of a
     * given IAction by type of icon and icon name.
     * @param action
     * @param type
     * @param icon
     */
    public static void setImageDescriptors(
            final IAction action,
            final String type,
            final String icon) {
        // Enabled and disabled icons differ only by an "e" or "d" prefix before the type folder.
        // For example, type "tool16" and icon "run.gif" give "icons/etool16/run.gif" and
        // "icons/dtool16/run.gif".
        action.setImageDescriptor(JCPlugin.getImage(new StringBuffer(
                "icons/e").append(type).append('/').append(icon).toString()));
        action.setDisabledImageDescriptor(JCPlugin.getImage(new StringBuffer(
                "icons/d").append(type).append('/').append(icon).toString()));
    }

    public static Event newEvent(final Widget widget, final int type) {
        Event e = new Event();
        e.display = widget.getDisplay();
        // Event.time is an int, so the cast keeps only the low 32 bits of the millisecond clock.
        e.time = (int) System.currentTimeMillis();
        e.type = type;
        e.widget = widget;
        return e;
    }

    public static void notifyListeners(final Widget widget, final int type) {
        // Fires the listeners synchronously with a freshly built event carrying the widget, its
        // display and the given type.
        widget.notifyListeners(type, newEvent(widget, type));
    }

    public static Label label(final Composite parent, final String res) {
        return label(parent, res, 1);
    }

    /**
     * A null key yields a label with no text, useful as a grid filler. The label takes the
     * parent's font and fills its cell horizontally.
     */
    public static Label label(final Composite parent, final String res,
            final int horizontalSpan) {
        Label lbl = new Label(parent, SWT.NONE);
        lbl.setFont(parent.getFont());
        if (res != null) {
            lbl.setText(JCPlugin.getString(res));
        }
        lbl.setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL, horizontalSpan, 1));
        return lbl;
    }

    public static void createDivider(final Composite comp, final int horizontalSpan) {
        // A fixed heightHint of 20 gives the separator row a set height regardless of content.
        new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL)
                .setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER, horizontalSpan, 1, -1, 20));
    }

    public static void createVerticalSpacer(final Composite comp, final int horizontalSpan) {
        new Label(comp, SWT.NONE).setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER, horizontalSpan, 1,
                -1, 20));
    }

    public static void createHorizontalSpacer(final Composite comp) {
        new Label(comp, SWT.NONE).setLayoutData(gridData(GridData.HORIZONTAL_ALIGN_FILL, 1, 1, 20, -1));
    }

    /**
     * Return a sub-IProgressMonitor.
     * @param monitor
     * @return the created sub-IProgressMonitor.
     */
    public static IProgressMonitor sub(final IProgressMonitor monitor) {
        return sub(monitor, 1);
    }

    /**
     * Return a sub-IProgressMonitor.
     * 
     * @param monitor
     * @param ticks
     *            the number of ticks to allocate from the given monitor.
     * @return the created sub-IProgressMonitor.
     */
    public static IProgressMonitor sub(final IProgressMonitor monitor, final int ticks) {
        // PREPEND_MAIN_LABEL_TO_SUBTASK makes subtask names appear after the parent task's label.
        return new SubProgressMonitor(monitor, ticks, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
    }

    public static void addActionToMenu(final Menu menu, final IAction action) {
        // An index of -1 appends the item at the end of the menu.
        new ActionContributionItem(action).fill(menu, -1);
    }

    public static void addSeparatorToMenu(final Menu menu) {
        new MenuItem(menu, SWT.SEPARATOR);
    }

    /**
     * Open a status dialog.
     * 
     * @param parent
     * @param title
     * @param status
     */
    public static void openStatusDialog(final Shell parent, final String title,
            final IStatus status) {
        int imgtype;
        // ERROR, WARNING and INFO map to matching dialog icons. Any other severity, including OK
        // and CANCEL, shows no icon.
        switch (status.getSeverity()) {
            case IStatus.ERROR:
                imgtype = MessageDialog.ERROR;
                break;
            case IStatus.WARNING:
                imgtype = MessageDialog.WARNING;
                break;
            case IStatus.INFO:
                imgtype = MessageDialog.INFORMATION;
                break;
            default:
                imgtype = MessageDialog.NONE;
                break;
        }
        // The status message becomes the dialog text. The single OK button at index 0 is the
        // default.
        new MessageDialog(
                parent,
                title,
                null,
                status.getMessage(),
                imgtype,
                new String[] {
                        IDialogConstants.OK_LABEL
                },
                0).open();
    }

    /**
     * Find a view on the UI thread, activating it if found, and optionally
     * opening it if not found.
     * 
     * @param viewId
     * @param open
     * @return the IViewPart found or null.
     */
    public static IViewPart findView(final String viewId, final boolean open) {
        // The caller blocks until the UI job finishes. If the wait is interrupted, the
        // interruption is logged and whatever view the job has set so far, possibly null, is
        // returned.
        ViewFinder job = new ViewFinder(viewId, open);
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            JCPlugin.log(e);
        }
        return job.getView();
    }

    /**
     * UIJob that records the view it finds or opens in a field read by findView after join().
     */
    private static class ViewFinder extends UIJob {
        private final String viewId;
        private final boolean open;
        private IViewPart view;

        public ViewFinder(final String viewId, final boolean open) {
            super(viewId);
            // A system job does not show up in the progress views.
            setSystem(true);
            this.viewId = viewId;
            this.open = open;
            this.view = null;
        }

        public IViewPart getView() {
            return view;
        }

        public IStatus runInUIThread(final IProgressMonitor monitor) {
            // Searches every page of every workbench window and activates the first page holding
            // the view. The first match wins, even if other windows also show it.
            IWorkbenchWindow[] wws = PlatformUI.getWorkbench().getWorkbenchWindows();
            for (int i = 0; i < wws.length; i++) {
                IWorkbenchPage[] wps = wws[i].getPages();
                for (int j = 0; j < wps.length; j++) {
                    IWorkbenchPage wp = wps[j];
                    IViewPart vp = wp.findView(viewId);
                    if (vp != null) {
                        wp.activate(vp);
                        view = vp;
                        return Status.OK_STATUS;
                    }
                }
            }
            // Only reached when no page has the view. With open set, it is created on the active
            // window's active page. A PartInitException is logged and leaves view null.
            if (open) {
                try {
                    view = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage().showView(viewId);
                }
                catch (PartInitException e) {
                    JCPlugin.log(e);
                }
            }
            return Status.OK_STATUS;
        }
    }

    /**
     * Open a perspective on the UI thread.
     * 
     * @param perspId
     * @param synchronous
     *            whether to wait until the perspective has been opened.
     */
    public static void openPerspective(final String perspId, final boolean synchronous) {
        // Unless synchronous is set, this returns right after scheduling, before the perspective
        // has opened.
        Job job = new PerspectiveOpener(perspId);
        job.schedule();
        if (synchronous) {
            try {
                job.join();
            } catch (InterruptedException e) {
                JCPlugin.log(e);
            }
        }
    }

    private static class PerspectiveOpener extends UIJob {
        private final String perspId;

        public PerspectiveOpener(final String perspId) {
            super(perspId);
            setSystem(true);
            this.perspId = perspId;
        }

        public IStatus runInUIThread(final IProgressMonitor monitor) {
            IWorkbench wb = PlatformUI.getWorkbench();
            // With no active workbench window, the job does nothing and still reports OK.
            IWorkbenchWindow ww = wb.getActiveWorkbenchWindow();
            if (ww != null) {
                try {
                    wb.showPerspective(perspId, ww);
                } catch (WorkbenchException e) {
                    JCPlugin.log(e);
                }
            }
            return Status.OK_STATUS;
        }
    }

    /**
     * Setup columns for a tree.
     * 
     * @param tree
     * @param labels
     * @param styles
     * @param widths
     */
    public static void setColumns(final Tree tree, final String[] labels, final int[] styles,
            final int[] widths) {
        // The three arrays are read in parallel by index. styles and widths need at least as many
        // entries as labels, and columns are added in label order.
        for (int i = 0; i < labels.length; i++) {
            TreeColumn column = new TreeColumn(tree, styles[i]);
            column.setText(labels[i]);
            column.setWidth(widths[i]);
        }
    }

}
