package com.ellenix.cf.rt.repository;

import java.util.ArrayList;

/**
 * The Class CommonFilter.
 */
public class CommonFilter {

    /** The include filter. */
    ArrayList includeFilter = null;
    
    /** The exclude filter. */
    ArrayList excludeFilter = null;
    
    /** The filter class. */
    IFilterAdaptor filterClass = null;
    
    /**
     * Instantiates a new common filter.
     *
     * @param _includeFilter the include filter
     * @param _excludeFilter the exclude filter
     * @param _filterClass the filter class
     */
    public CommonFilter(ArrayList _includeFilter, ArrayList _excludeFilter, IFilterAdaptor _filterClass) {
        this.includeFilter = _includeFilter;
        this.excludeFilter = _excludeFilter;
        this.filterClass = _filterClass;
    }
    
    /**
     * Checks if is class filter.
     *
     * @return true, if is class filter
     */
    public boolean isClassFilter() {
        // A class filter counts as set whenever an adaptor was passed, even if the include and
        // exclude lists are also non-empty.
        if(filterClass != null)
            return true;
        else
            return false;
    }

    /**
     * Exist filter.
     *
     * @return true, if successful
     */
    public boolean existFilter() {
        // When no class filter is set, both lists must be non-null; a null list throws
        // NullPointerException here, since only filterClass is checked for null first.
        if(filterClass != null)
            return true;
        else if(includeFilter.size() > 0 || excludeFilter.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Gets the include filter.
     *
     * @return the include filter
     */
    public ArrayList getIncludeFilter() {
        // The list passed to the constructor is returned as is, so callers that change it also
        // change this filter.
        return includeFilter;
    }

    /**
     * Gets the exclude filter.
     *
     * @return the exclude filter
     */
    public ArrayList getExcludeFilter() {
        return excludeFilter;
    }
    
    /**
     * Gets the class filter.
     *
     * @return the class filter
     */
    public IFilterAdaptor getClassFilter() {
        return filterClass;
    }
}
