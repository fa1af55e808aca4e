// Stand-in for the maker's palette drop action (com.bea.workshop.common.ui.palette): a drop of a palette item on a text editor runs the item's command.
package com.bea.workshop.common.ui.palette.dnd;

import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.model.PaletteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Takes the place of the drop listeners of a text editor's widget: while a palette item with a command is
 * dragged, the drop runs that command; any other drag goes on to the editor's own listeners.
 */
public class DelegatingCommandDropAction implements DropTargetListener
{
	/** The names of the parameters the command's handler gets. */
	public static class DelegatingCommandDropActionParameters
	{
		public static final String EXE_PARAM_PALETTEITEM = "paletteItem";
		public static final String EXE_PARAM_TEXTEDITOR = "textEditor";
		public static final String EXE_PARAM_DROPTARGETEVENT = "dropTargetEvent";
	}

	private static final Map<String, IHandler> sHandlers = new HashMap<String, IHandler>();

	private final ITextEditor mEditor;
	private final DropTarget mTarget;
	private final DropTargetListener[] mDelegates;
	private final boolean mOwnTarget;

	private DelegatingCommandDropAction(ITextEditor editor, DropTarget target, DropTargetListener[] delegates, boolean ownTarget)
	{
		mEditor = editor;
		mTarget = target;
		mDelegates = delegates;
		mOwnTarget = ownTarget;
	}

	/** Puts the action on the text widget of the editor; null when the editor has no text viewer yet. */
	public static DelegatingCommandDropAction install(ITextEditor editor)
	{
		ITextViewer viewer = editor.getAdapter(ITextViewer.class);
		StyledText text = viewer != null ? viewer.getTextWidget() : null;
		if (text == null || text.isDisposed())
			return null;
		DropTarget target = (DropTarget)text.getData(DND.DROP_TARGET_KEY);
		boolean own = target == null;
		if (own)
			target = new DropTarget(text, DND.DROP_COPY | DND.DROP_MOVE);
		DropTargetListener[] delegates = target.getDropListeners();
		for (DropTargetListener listener : delegates)
			target.removeDropListener(listener);
		List<Transfer> transfers = new ArrayList<Transfer>(List.of(target.getTransfer()));
		for (Transfer transfer : new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance() })
			if (!transfers.contains(transfer))
				transfers.add(transfer);
		target.setTransfer(transfers.toArray(new Transfer[transfers.size()]));
		DelegatingCommandDropAction action = new DelegatingCommandDropAction(editor, target, delegates, own);
		target.addDropListener(action);
		return action;
	}

	/** Gives the widget back its own listeners. */
	public void uninstall()
	{
		if (mTarget.isDisposed())
			return;
		mTarget.removeDropListener(this);
		if (mOwnTarget)
			mTarget.dispose();
		else
			for (DropTargetListener listener : mDelegates)
				mTarget.addDropListener(listener);
	}

	/**
	 * Runs the handler registered for the item's command (org.eclipse.ui.handlers) with the item, the editor and
	 * the drop event (null for a double click) as parameters; returns the handler's result, null when there is
	 * no handler or it fails.
	 */
	public static Object execute(PaletteItem item, Object textEditor, DropTargetEvent event)
	{
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = service.getCommand(item.getCommandId());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(DelegatingCommandDropActionParameters.EXE_PARAM_PALETTEITEM, item);
		parameters.put(DelegatingCommandDropActionParameters.EXE_PARAM_TEXTEDITOR, textEditor);
		parameters.put(DelegatingCommandDropActionParameters.EXE_PARAM_DROPTARGETEVENT, event);
		try
		{
			IHandler handler = handler(item.getCommandId());
			return handler != null ? handler.execute(new ExecutionEvent(command, parameters, event, null)) : null;
		}
		catch (Exception e)
		{
			PalettePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, PalettePlugin.getDefault().getBundle().getSymbolicName(),
				"Palette command " + item.getCommandId() + " failed", e));
			return null;
		}
	}

	/** The handler of a command, made once from its registration. */
	private static synchronized IHandler handler(String commandId) throws CoreException
	{
		IHandler handler = sHandlers.get(commandId);
		if (handler == null)
		{
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
			{
				if (commandId.equals(element.getAttribute("commandId")) && element.getAttribute("class") != null)
				{
					handler = (IHandler)element.createExecutableExtension("class");
					sHandlers.put(commandId, handler);
					break;
				}
			}
		}
		return handler;
	}

	/** The item being dragged from a palette, when it has a command to run. */
	private static PaletteItem paletteDrag()
	{
		PaletteItem item = PalettePlugin.getDefault().getActivePaletteItem();
		return item != null && item.getCommandId() != null ? item : null;
	}

	public void dragEnter(DropTargetEvent event)
	{
		if (paletteDrag() != null)
			event.detail = DND.DROP_COPY;
		else
			for (DropTargetListener listener : mDelegates)
				listener.dragEnter(event);
	}

	public void dragOver(DropTargetEvent event)
	{
		if (paletteDrag() != null)
			event.detail = DND.DROP_COPY;
		else
			for (DropTargetListener listener : mDelegates)
				listener.dragOver(event);
	}

	public void dragOperationChanged(DropTargetEvent event)
	{
		if (paletteDrag() != null)
			event.detail = DND.DROP_COPY;
		else
			for (DropTargetListener listener : mDelegates)
				listener.dragOperationChanged(event);
	}

	public void dragLeave(DropTargetEvent event)
	{
		if (paletteDrag() == null)
			for (DropTargetListener listener : mDelegates)
				listener.dragLeave(event);
	}

	public void dropAccept(DropTargetEvent event)
	{
		if (paletteDrag() == null)
			for (DropTargetListener listener : mDelegates)
				listener.dropAccept(event);
	}

	public void drop(DropTargetEvent event)
	{
		PaletteItem item = paletteDrag();
		if (item != null)
			execute(item, mEditor, event);
		else
			for (DropTargetListener listener : mDelegates)
				listener.drop(event);
	}
}
