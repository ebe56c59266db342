package com.wellanix.libs.appmonster.applist;

/**
 * When AppList is changed it notified its listeners with one of its methods
 */
public interface IAppListListener {
    /**
     * AppList never calls this itself. load() only invokes onAppGenerated and onReady.
     */
    public void prepareLoad();
    
    /**
     * When list has loaded and is ready to obtain its data
     */
    public void onReady();
    
    /**
     * When some dataset changes in a list (e.g. sorting)
     */
    public void onDataChanged();

    /**
     * When new DataApp has Generated from a PackageInfo
     */
    public void onAppGenerated(DataApp app);
}
