/*
 * Stands in for the platform's local file system store (EFS's, which needs a running OSGi
 * platform): an IFileStore over a java.io.File.
 */
package org.nordador.orqa.core.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LocalFileStore extends FileStore {

    private final File file;

    public LocalFileStore(File file) {
        this.file = file.getAbsoluteFile();
    }

    @Override
    public String[] childNames(int options, IProgressMonitor monitor) {
        String[] names = file.list();
        return names == null ? new String[0] : names;
    }

    @Override
    public IFileInfo fetchInfo(int options, IProgressMonitor monitor) {
        FileInfo info = new FileInfo(file.getName());
        info.setExists(file.exists());
        info.setDirectory(file.isDirectory());
        info.setLength(file.length());
        info.setLastModified(file.lastModified());
        return info;
    }

    @Override
    public IFileStore getChild(String name) {
        return new LocalFileStore(new File(file, name));
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public IFileStore getParent() {
        return file.getParentFile() == null ? null : new LocalFileStore(file.getParentFile());
    }

    @Override
    public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new CoreException(new Status(IStatus.ERROR, "org.nordador.orqa.core", e.getMessage(), e));
        }
    }

    @Override
    public OutputStream openOutputStream(int options, IProgressMonitor monitor) throws CoreException {
        try {
            return new FileOutputStream(file, (options & EFS.APPEND) != 0);
        } catch (FileNotFoundException e) {
            throw new CoreException(new Status(IStatus.ERROR, "org.nordador.orqa.core", e.getMessage(), e));
        }
    }

    @Override
    public IFileStore mkdir(int options, IProgressMonitor monitor) throws CoreException {
        if (!file.isDirectory() && !((options & EFS.SHALLOW) != 0 ? file.mkdir() : file.mkdirs())) {
            throw new CoreException(new Status(IStatus.ERROR, "org.nordador.orqa.core", "Cannot create folder " + file));
        }
        return this;
    }

    @Override
    public void delete(int options, IProgressMonitor monitor) throws CoreException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                new LocalFileStore(child).delete(options, monitor);
            }
        }
        // A file or folder that cannot be deleted is passed over without an error in this stub,
        // unlike the EFS local store, which throws a CoreException when a delete fails.
        file.delete();
    }

    @Override
    public File toLocalFile(int options, IProgressMonitor monitor) {
        return file;
    }

    @Override
    public URI toURI() {
        return file.toURI();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
