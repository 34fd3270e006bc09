package com.evlavio.notetaker;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A page caches one NTEntry per ident, so repeated lookups return the same object.
 */
public class NTPage extends NTObject
{
    /**
     * Created lazily. It is null before the first getEntry and again after invalidate.
     */
    private Hashtable entryCache;

    // True if a setPageEdited request is pending in the AWT thread.
    boolean settingEdited = false;

    // Runnable used by setEdited() to call setPageEdited in AWT thread
    EditSetter editSetter = new EditSetter();

    NTPage(NTNotebook nb, long ident)
    {
        super(nb.applet, ident);
    }

    public boolean isEditable()
    {
        // The page is editable only if the notebook is editable and one
        // of its entries is the applet's host entry.
        try
        {
            // While no entry has been fetched the cache is null, so the page reports read-only.
            return getNotebook().isEditable() && entryCache != null
                && entryCache.get(new Long(NTEntry.getHostEntry(applet).getIdent())) != null;
        }
        catch(NoteTakerException e)
        {
            System.err.println("NTPage.isEditable: " + e);
            return false;
        }
    }

    public NTSection getSection()
    {
        // The host answers -1 for a page outside any section, and for a section itself.
        long ident = getSectionIdent();
        return ident < 0 ? null : getNotebook().getSection(ident);
    }

    // This method is overridden in NTSection.
    NTEntry getEntry(long ident)
    {
        if(entryCache == null)
            entryCache = new Hashtable();

        Long k = new Long(ident);
        NTEntry entry = (NTEntry)entryCache.get(k);
        if(entry == null)
        {
            entry = new NTEntry(this, ident);
            entryCache.put(k, entry);
        }
        return entry;
    }

    public NTEntry[] getEntries()
    {
        long[] idents = getEntryIdents();
        NTEntry[] entries = new NTEntry[idents.length];
        for(int i = 0; i < idents.length; ++i)
            entries[i] = getEntry(idents[i]);
        return entries;
    }

    public NTEntry createEntry(NTEntry parent) throws NoteTakerException
    {
        if(!isEditable())
            throw new NoteTakerException("Attempt to create a new entry on a read-only page");

        if(parent != null && parent.getPage() != this)
            throw new NoteTakerException("Attempt to create a new entry on page different" +
                                         " from that of the specified parent entry");

        // A parent ident of -1 creates a top-level entry.
        return getEntry(createEntry(parent != null ? parent.getIdent() : -1));
    }

    public NTEntry createEntry() throws NoteTakerException
    {
        return createEntry(null);
    }

    // Recursively remove the specified entry and its descendants from the
    // entry cache; the descendants are invalidated too.
    private void removeFromCache(NTEntry entry)
    {
        if(entryCache != null)
        {
            entryCache.remove(new Long(entry.getIdent()));
            NTEntry[] children = entry.getChildEntries();
            for(int i = 0; i < children.length; ++i)
            {
                removeFromCache(children[i]);
                children[i].invalidate();
            }
        }
    }

    public void deleteEntry(NTEntry e) throws NoteTakerException
    {
        if(!isEditable())
            throw new NoteTakerException("Attempt to delete an entry on a read-only page");

        if(e == NTEntry.getHostEntry(applet))
            throw new NoteTakerException("Attempt to delete the applet's host entry");

        // Descendants leave the cache and are invalidated before the native delete. The entry
        // itself is invalidated only after the delete succeeds.
        removeFromCache(e);
        deleteEntry(e.getIdent());
        e.invalidate();
    }

    public void deleteEntries(NTEntry[] entries) throws NoteTakerException
    {
        if(!isEditable())
            throw new NoteTakerException("Attempt to delete an entry on a read-only page");

        // Every entry is checked before anything changes, so a rejected batch leaves the cache and
        // notebook untouched.
        NTEntry hostEntry = NTEntry.getHostEntry(applet);
        for(int i = 0; i < entries.length; ++i)
            if(entries[i] == hostEntry)
                throw new NoteTakerException("Attempt to delete the applet's host entry");

        long[] idents = new long[entries.length];
        for(int i = 0; i < entries.length; ++i)
        {
            removeFromCache(entries[i]);
            idents[i] = entries[i].getIdent();
        }

        deleteEntries(idents);

        for(int i = 0; i < entries.length; ++i)
            entries[i].invalidate();
    }

    public void setEdited()
    {
        // Repeated calls coalesce into one pending request until EditSetter runs.
        if(!settingEdited && isEditable())
        {
            settingEdited = true;
            EventQueue.invokeLater(editSetter);
        }
    }

    void invalidate()
    {
        super.invalidate();
        // Cached entries are invalidated before the cache is dropped. A later getEntry starts a
        // fresh cache.
        if(entryCache != null)
        {
            for(Enumeration e = entryCache.elements(); e.hasMoreElements();)
                ((NTEntry)e.nextElement()).invalidate();
            entryCache.clear();
        }
        entryCache = null;
    }

    // Remove and invalidate the specified entry, if it is in the cache.
    // This method is called by native code.
    private void entryDeleted(long ident)
    {
        Long k = new Long(ident);
        NTEntry e = entryCache != null ? (NTEntry)entryCache.get(k) : null;
        if(e != null)
        {
            e.invalidate();
            entryCache.remove(k);
        }
    }

    public NTObject getParent()
    {
        NTSection s = getSection();
        // A page outside any section reports the notebook as its parent.
        return s != null ? s : getNotebook();
    }

    public NTObject[] getChildren()
    {
        return getEntries();
    }

    public int getChildCount()
    {
        return getEntryCount();
    }

    public String getWebNotebookId()
    {
        // The notebook ID for an NTPage is just its page number
        return "" + getPageNumber();
    }

    public native Color getBackground();

    public native int getEntryCount();

    public native String getText();

    public native int getPageNumber();

    public native void show();

    private native long[] getEntryIdents();

    private native long getSectionIdent();

    private native long createEntry(long parentIdent) throws NoteTakerException;

    private native void deleteEntry(long ident) throws NoteTakerException;

    private native void deleteEntries(long[] idents) throws NoteTakerException;

    private native void setPageEdited();

    class EditSetter implements Runnable
    {
        public void run()
        {
            // Cleared before the native call so a setEdited made during it queues a new request.
            settingEdited = false;
            setPageEdited();
        }
    }
}
