/*
 * Stand-in for the Google Drive Android API of Google Play services (turned down upstream and not
 * served): the files of "Drive" are kept in the local folder <app files>/drive, each as <id>.bin
 * (content) beside <id>.title (its title). Only the members the app calls are here.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every call works on the device's own files in one flat folder, through java.io.File and
 * java.nio.file.Files, and does its work only when its PendingResult is awaited or given a
 * callback.
 */
public final class Drive {
    public static final Api API = new Api("drive");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new LocalDriveApi();

    private Drive() {
    }

    /** The local folder that holds the stand-in's files. */
    public static File folder(GoogleApiClient client) {
        // folder() has no library counterpart; it creates the directory if absent.
        File dir = new File(client.getContext().getFilesDir(), "drive");
        dir.mkdirs();
        return dir;
    }

    /**
     * Each await() or setResultCallback reruns the call, so awaiting one createFile twice makes
     * two files, whereas a library PendingResult carries a single result.
     */
    static <R extends com.google.android.gms.common.api.Result> PendingResult<R> pending(Callable<R> call) {
        return new PendingResult<R>(call);
    }

    private static class LocalDriveApi implements DriveApi {
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
            return pending(new Callable<DriveContentsResult>() {
                public DriveContentsResult call() {
                    return new ContentsResult(new LocalContents(null, DriveFile.MODE_WRITE_ONLY), Status.SUCCESS);
                }
            });
        }

        public DriveFolder getRootFolder(GoogleApiClient client) {
            return new LocalFolder(folder(client));
        }
    }

    static class ContentsResult implements DriveApi.DriveContentsResult {
        private final DriveContents contents;
        private final Status status;

        ContentsResult(DriveContents contents, Status status) {
            this.contents = contents;
            this.status = status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }

        public Status getStatus() {
            return status;
        }
    }

    static class LocalFolder implements DriveFolder {
        private final File dir;

        LocalFolder(File dir) {
            this.dir = dir;
        }

        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, final MetadataChangeSet changeSet,
                                                       final DriveContents contents) {
            return pending(new Callable<DriveFileResult>() {
                public DriveFileResult call() throws IOException {
                    // The id is the time in base 36; a clash appends a 0, so two files made in the
                    // same millisecond get ids such as k and k0.
                    String id = Long.toString(System.currentTimeMillis(), 36);
                    while (new File(dir, id + ".title").exists())
                        id = id + "0";
                    final LocalFile file = new LocalFile(dir, id);
                    file.setTitle(changeSet.getTitle());
                    ((LocalContents) contents).writeTo(file);
                    return new DriveFileResult() {
                        public DriveFile getDriveFile() {
                            return file;
                        }

                        public Status getStatus() {
                            return Status.SUCCESS;
                        }
                    };
                }
            });
        }

        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, final Query query) {
            return pending(new Callable<DriveApi.MetadataBufferResult>() {
                public DriveApi.MetadataBufferResult call() throws IOException {
                    final List<Metadata> found = new ArrayList<Metadata>();
                    String[] names = dir.list();
                    if (names != null)
                        for (String name : names)
                            if (name.endsWith(".title")) {
                                LocalFile file = new LocalFile(dir, name.substring(0, name.length() - 6));
                                if (query.matches(file.getTitle()))
                                    found.add(new Metadata(file));
                            }
                    // Sorting is oldest first by the .bin modification time; with no sort the
                    // order is that of File.list, which Java leaves unspecified.
                    if (query.isSortedByModifiedDate())
                        Collections.sort(found, new Comparator<Metadata>() {
                            public int compare(Metadata a, Metadata b) {
                                return a.getModifiedDate().compareTo(b.getModifiedDate());
                            }
                        });
                    return new DriveApi.MetadataBufferResult() {
                        public MetadataBuffer getMetadataBuffer() {
                            return new MetadataBuffer(found);
                        }

                        public Status getStatus() {
                            return Status.SUCCESS;
                        }
                    };
                }
            });
        }
    }

    static class LocalFile implements DriveFile {
        final File content;
        private final File title;

        LocalFile(File dir, String id) {
            content = new File(dir, id + ".bin");
            title = new File(dir, id + ".title");
        }

        String getTitle() throws IOException {
            return new String(Files.readAllBytes(title.toPath()), StandardCharsets.UTF_8);
        }

        void setTitle(String name) throws IOException {
            Files.write(title.toPath(), name.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The progress listener is never called, and only a read-only open of a missing file
         * fails; other modes open it empty.
         */
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, final int mode,
                                                              DownloadProgressListener listener) {
            final LocalFile file = this;
            return pending(new Callable<DriveApi.DriveContentsResult>() {
                public DriveApi.DriveContentsResult call() {
                    if (!content.exists() && mode == MODE_READ_ONLY)
                        return new ContentsResult(null, new Status(1, "File not found"));
                    return new ContentsResult(new LocalContents(file, mode), Status.SUCCESS);
                }
            });
        }

        public PendingResult<Status> delete(GoogleApiClient client) {
            return pending(new Callable<Status>() {
                public Status call() {
                    boolean done = content.delete() & title.delete();
                    return done ? Status.SUCCESS : new Status(1, "Cannot delete");
                }
            });
        }
    }

    static class LocalContents implements DriveContents {
        private final LocalFile file;
        private final int mode;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private InputStream input;

        LocalContents(LocalFile file, int mode) {
            this.file = file;
            this.mode = mode;
        }

        public OutputStream getOutputStream() {
            return buffer;
        }

        public InputStream getInputStream() {
            if (input == null && file != null && mode == DriveFile.MODE_READ_ONLY) {
                try {
                    input = new FileInputStream(file.content);
                } catch (IOException e) {
                    return null;
                }
            }
            return input;
        }

        /**
         * Written bytes stay in memory until here, and the whole .bin is then overwritten with
         * them.
         */
        void writeTo(LocalFile target) throws IOException {
            OutputStream out = new FileOutputStream(target.content);
            buffer.writeTo(out);
            out.close();
        }

        public PendingResult<Status> commit(GoogleApiClient client, final MetadataChangeSet changeSet) {
            return pending(new Callable<Status>() {
                public Status call() {
                    try {
                        writeTo(file);
                        if (changeSet != null && changeSet.getTitle() != null)
                            file.setTitle(changeSet.getTitle());
                        return Status.SUCCESS;
                    } catch (IOException e) {
                        return new Status(1, e.getMessage());
                    }
                }
            });
        }

        /**
         * Only closes the input; the contents stay usable afterwards, unlike the library, which
         * rejects use after discard.
         */
        public void discard(GoogleApiClient client) {
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
