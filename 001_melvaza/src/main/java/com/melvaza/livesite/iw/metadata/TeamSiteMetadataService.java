package com.melvaza.livesite.iw.metadata;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.concurrent.ReentrantReadWriteLockInterceptor;
import com.melvaza.livesite.metadata.MetaTag;
import com.melvaza.livesite.metadata.MetadataService;
import com.melvaza.livesite.system.Version;
import com.melvaza.livesite.util.NodeHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link TeamSiteMetadataService} is responsible of collecting and adding meta data tags on {@link CSFile}s.
 */
public class TeamSiteMetadataService extends AbstractService implements MetadataService {

  /** The mLogger. */
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * The naming prefix for TeamSite metadata tags.
   */
  public static final String TEAMSITE_METADATA_PREFIX = "TeamSite/Metadata/";

  /**
   * Tags collected by the {@link TeamSiteMetadataService}.
   */
  private Collection<MetaTag> mTags = new ArrayList<MetaTag>();

  /*
   * (non-Javadoc)
   *
   * @see com.melvaza.livesite.common.service.AbstractService#initService()
   */
  @Override
  public void initService() {
    // no-op
  }

  @Override
  public String getServiceDescription() {
    return "TeamSiteMetadataService v" + Version.getProductVersion();
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#tagFiles(java.util.Collection)
   */
  public void tagFiles(Collection files) {
    // Null tags means only required registered tags are applied, and existing non-empty values are
    // kept.
    this.tagFilesInternal(files, true, false, null);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#tagFiles(java.util.Collection, boolean)
   */
  public void tagFiles(Collection files, boolean requiredOnly) {
    // requiredOnly has no effect here, because tagFileInternal forces it true when tags is null.
    this.tagFilesInternal(files, requiredOnly, false, null);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#tagFile(java.lang.Object, boolean)
   */
  public void tagFile(Object file, boolean requiredOnly) {
    // Wraps the single file in a one-element list to reuse the batch path.
    Collection files = new ArrayList<Object>(1);
    files.add(file);
    this.tagFilesInternal(files, requiredOnly, false, null);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#tagFiles(java.util.Collection, java.util.Collection)
   */
  public void tagFiles(Collection files, Collection<MetaTag> tags) {
    // With an explicit list requiredOnly is true, so non-required tags in the list are skipped.
    this.tagFilesInternal(files, true, false, tags);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#tagFile(java.lang.Object, java.util.Collection)
   */
  public void tagFile(Object file, Collection<MetaTag> tags) {
    Collection files = new ArrayList<Object>(1);
    files.add(file);
    this.tagFilesInternal(files, true, false, tags);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#retagFiles(java.util.Collection, java.util.Collection)
   */
  public void retagFiles(Collection files, Collection<MetaTag> tags) {
    // Same arguments as tagFiles: overwrite is false, so existing non-empty values stay.
    this.tagFilesInternal(files, true, false, tags);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#retagFile(java.lang.Object, java.util.Collection)
   */
  public void retagFile(Object file, Collection<MetaTag> tags) {
    Collection files = new ArrayList<Object>(1);
    files.add(file);
    this.tagFilesInternal(files, true, false, tags);
  }

  /**
   * Tags collected file(s) by this service.
   *
   * @param files the files
   * @param requiredOnly the required only
   * @param overwrite if set to <code>true</code>, then a tag will be written to the content file(s) even if another value has
   *          been defined
   * @param tags if <code>null</code>, all registered tags will be applied
   */
  protected void tagFilesInternal(Collection files, boolean requiredOnly, boolean overwrite,
          Collection<MetaTag> tags) {
    // Files are handled one at a time; a CSException on one aborts the rest, and files already
    // tagged keep their new values.
    Iterator it = files.iterator();
    while (it.hasNext()) {
      this.tagFileInternal(it.next(), requiredOnly, overwrite, tags);
    }
  }

  /**
   * Tags collected file(s) by this service.
   *
   * @param file the file
   * @param requiredOnly the required only
   * @param overwrite if set to <code>true</code>, then a tag will be written to the content file(s) even if another value has
   *          been defined
   * @param tags if <code>null</code>, all registered tags will be applied
   */
  @ReentrantReadWriteLockInterceptor.ReadLock
  protected void tagFileInternal(Object file, boolean requiredOnly, boolean overwrite, Collection<MetaTag> tags) {

    // parameter semantics transformation
    requiredOnly = tags == null || requiredOnly; // only required tags when no collection is specified
    tags = (tags == null ? this.getTags() : tags); // all the registered tags if none specified

    CSFile csFile = null;
    CSSimpleFile simpleFile = null;
    String value = null;
    Object objValue = null;
    String newValue = null;

    // A non-CSFile argument throws ClassCastException, which is logged and skipped; a null file is
    // skipped silently.
    try {
      csFile = (CSFile) file;
      // kind 1 is a simple file
      if (csFile != null && csFile.getKind() == 1) {
        simpleFile = (CSSimpleFile) csFile;
        // iterate over registered tags
        for (MetaTag tag : tags) {
          if (requiredOnly && !tag.isRequired()) {
            continue;
          }

          value = NodeHelper.getStringEA(simpleFile, tag.getName());

          // if value is not null or empty and we don't have overwriting on,
          // skip this tag
          if (!overwrite && !StringUtils.isEmpty(value)) {
            // A whitespace-only value is not empty for isEmpty, so it is kept as well.
            continue;
          }

          // Blank existing values reach the tag as null, so a tag only sees an absent or a real
          // value.
          objValue = tag.getValue(simpleFile, (value == null || "".equals(value.trim()) ? null : value));
          // An empty computed string is treated as null.
          newValue = (objValue == null ? null : (StringUtils.isEmpty(objValue.toString()) ? null : objValue.toString()));

          // set EA only if value has indeed changed
          if ((value == null && newValue != null) || (value != null && newValue == null)
                  || (value != null && newValue != null && !value.equals(newValue))) {
            // Written only on change. Example: existing "" and computed "" give value "" and
            // newValue null, which counts as a change and writes null.
            NodeHelper.setStringEA(simpleFile, tag.getName(), newValue);
            if (mLogger.isDebugEnabled()) {
              mLogger.debug("tagFileInternal: set " + tag.getName() + "=" + newValue + ", for file: "
                      + csFile.getVPath().toString());
            }
          }
        }
      }
    } catch (ClassCastException cce) {
      if (mLogger.isWarnEnabled()) {
        mLogger.warn("tagFileInternal: invalid file type: " + cce.getMessage()
                + ", this service only processes CSSimpleFiles, skipping.");
      }
    } catch (CSException e) {
      throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#retagFile(java.lang.Object, boolean)
   */
  public void retagFile(Object file, boolean requiredOnly) {

    // overwrite is true, so existing values are recomputed and replaced; null tags limit this to
    // required tags.
    this.tagFileInternal(file, requiredOnly, true, null);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#retagFiles(java.util.Collection, boolean)
   */
  public void retagFiles(Collection files, boolean requiredOnly) {
    Iterator it = files.iterator();
    while (it.hasNext()) {
      this.retagFile(it.next(), requiredOnly);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#untagFile(java.lang.Object)
   */
  public void untagFile(Object file) {
    this.untagFile(file, null);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#untagFile(java.lang.Object, java.util.Collection)
   */
  @ReentrantReadWriteLockInterceptor.ReadLock
  public void untagFile(Object file, Collection<MetaTag> tags) {
    try {
      CSFile csFile = (CSFile) file;
      // kind 1 is a simple file
      if (csFile.getKind() == 1) {
        CSSimpleFile simpleFile = (CSSimpleFile) csFile;
        Collection<MetaTag> tagsToProcess = (tags != null ? tags : this.getTags());
        String vpath = simpleFile.getVPath().getPathNoServer().toString();

        for (MetaTag tag : tagsToProcess) {
          // Clears every given tag, required or not; with null tags, every registered tag.
          NodeHelper.setObjectEA(simpleFile, tag.getName(), null);
        }

        if (mLogger.isDebugEnabled()) {
          // The count is the number of tags processed, not the number that were present on the
          // file.
          mLogger.debug("untagFile: deleted " + tagsToProcess.size() + " tags for file: " + vpath);
        }
      }
    } catch (ClassCastException cce) {
      if (mLogger.isWarnEnabled()) {
        mLogger.warn("untagFile: invalid file type: " + cce.getMessage()
                + ", this service only processes CSSimpleFiles, skipping.");
      }
    } catch (CSException e) {
      throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#untagFiles(java.util.Collection)
   */
  public void untagFiles(Collection files) {
    Iterator it = files.iterator();
    while (it.hasNext()) {
      this.untagFile(it.next());
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#untagFiles(java.util.Collection, java.util.Collection)
   */
  public void untagFiles(Collection files, Collection<MetaTag> tags) {
    Iterator it = files.iterator();
    while (it.hasNext()) {
      this.untagFile(it.next(), tags);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#getTags()
   */
  @ReentrantReadWriteLockInterceptor.ReadLock
  public Collection<MetaTag> getTags() {
    // A read-only view, not a copy: setTags(null) later empties it too, while setTags with a new
    // collection leaves it on the old one.
    return Collections.unmodifiableCollection(mTags);
  }

  /**
   * Sets the registered tags; <code>null</code> clears them.
   *
   * @param tags the tags
   */
  @ReentrantReadWriteLockInterceptor.WriteLock
  public void setTags(Collection<MetaTag> tags) {
    if (tags == null) {
      mTags.clear();
    } else {
      // Keeps the caller's collection itself, so later changes by the caller show through getTags.
      mTags = tags;
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melvaza.livesite.metadata.MetadataService#getTagByName(java.lang.String)
   */
  @ReentrantReadWriteLockInterceptor.ReadLock
  public MetaTag getTagByName(String name) {
    MetaTag t = null;

    // First exact match wins; returns null when none matches or name is null.
    for (MetaTag tag : mTags) {
      if (tag.getName().equals(name)) {
        t = tag;
        break;
      }
    }

    return t;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.melvaza.livesite.metadata.MetadataService#getRequiredTags()
   */
  @ReentrantReadWriteLockInterceptor.ReadLock
  public Collection<MetaTag> getRequiredTags() {
    // A fresh list in mTags iteration order; changing it does not affect the registered tags.
    Collection<MetaTag> requiredTags = new ArrayList<MetaTag>();

    for (MetaTag tag : mTags) {
      if (tag.isRequired()) {
        requiredTags.add(tag);
      }
    }

    return requiredTags;
  }
}
