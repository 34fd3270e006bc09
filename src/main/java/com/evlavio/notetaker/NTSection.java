/*
 * A section is a page whose children are pages, not entries. Page identifiers come from the host
 * and are resolved through the notebook's getPage.
 */
package com.evlavio.notetaker;

public class NTSection extends NTPage
{
    NTSection(NTNotebook nb, long ident)
    {
        super(nb, ident);
    }

    public NTPage[] getPages()
    {
        long[] idents = getPageIdents();
        NTPage[] pages = new NTPage[idents.length];
        NTNotebook nb = getNotebook();
        for(int i = 0; i < idents.length; ++i)
            pages[i] = nb.getPage(idents[i]);
        return pages;
    }

    // A section has no entries, so these methods are disabled.
    NTEntry getEntry(long ident) { return null; }
    /**
     * Returns null rather than an empty array, so code treating a section as an NTPage must check
     * for null.
     */
    public NTEntry[] getEntries() { return null; }

    public native int getPageCount();

    private native long[] getPageIdents();

    public NTObject[] getChildren()
    {
        return getPages();
    }

    public int getChildCount()
    {
        return getPageCount();
    }
}
