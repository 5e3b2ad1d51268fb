/*
 * Adds fast-scroll sections to a list adapter. A data-set observer rebuilds three section tables
 * from the current entries each time the data changes, and the SectionIndexer methods read those
 * tables. The observer is registered in the constructor and removed in destroy.
 */
package com.tornetor.data;

import android.database.DataSetObserver;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;

public abstract class IndexedAdapter extends Adapter implements SectionIndexer {
    public IndexedAdapter(ListView listView) {
        super(listView);
        registerDataSetObserver(mObserver);
    }

    public abstract String getSection(Entry entry);

    private ArrayList<String> mSections = new ArrayList<>();
    private ArrayList<Integer> mSectionPositions = new ArrayList<>();
    private ArrayList<Integer> mPositionSections = new ArrayList<>();
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            String lastSection = null;
            mSections.clear();
            mSectionPositions.clear();
            mPositionSections.clear();
            // Only consecutive runs share a section. Entries "A","A","B" give sections [A,B],
            // starts [0,2] and per-position indices [0,0,1], while "A","B","A" gives three
            // sections.
            for (int i = 0 ; i < getCount() ; i++) {
                Entry entry = mEntries.get(i);
                String section = getSection(entry);
                if (lastSection == null || !section.equals(lastSection)) {
                    mSections.add(section);
                    mSectionPositions.add(i);
                    lastSection = section;
                }
                mPositionSections.add(mSections.size() - 1);
            }
        }
    };

    @Override
    public void destroy() {
        unregisterDataSetObserver(mObserver);
        super.destroy();
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index past the end falls back to 0, and so does any lookup made before the first
        // rebuild.
        return (sectionIndex < mSectionPositions.size()) ? mSectionPositions.get(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return (position < mPositionSections.size()) ? mPositionSections.get(position) : 0;
    }
}
