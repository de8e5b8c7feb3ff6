package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for the Google Drive Android API, whose server can't be had here: a small working
 * Drive kept in memory, one per process (see DriveApi).
 */
public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope(Scopes.DRIVE_FILE);
    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
