/*
 * Opens a path on the local disk as an activation DataSource, after creating any missing parent
 * folders. Only the storage name "default" is accepted; any other name, null included, fails with
 * BriletixFrameworkException.
 */
package briletix.framework.fs;

import briletix.framework.core.BriletixFrameworkException;

import java.io.File;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

/**
 * The framework's file storage: the local disk is its one storage, named "default".
 */
public class FileSystemService {
  static final String DEFAULT_STORAGE = "default";

  public DataSource open(String path, String storageName) throws BriletixFrameworkException {
    if (!DEFAULT_STORAGE.equals(storageName)) {
      throw new BriletixFrameworkException("Unknown storage: " + storageName);
    }
    // Making the path absolute gives a bare name such as "mail.eml" a parent, the working
    // directory, so getParentFile below does not return null.
    File file = new File(path).getAbsoluteFile();
    // The result of mkdirs is ignored, so existing folders and folders that cannot be made both
    // pass through here.
    file.getParentFile().mkdirs();
    return new FileDataSource(file);
  }
}
