/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameSizePair;
import com.melvaza.cssdk.common.CSNameStatus;

public interface CSSimpleFile extends CSFile {

    int getSize() throws CSException;

    /** 21 for a data content record (a file with a TeamSite/Templating/DCR/Type attribute), else 0. */
    int getContentKind() throws CSException;

    InputStream getInputStream(boolean buffered) throws CSException;

    BufferedInputStream getBufferedInputStream(boolean lock) throws CSException;

    OutputStream getOutputStream(boolean truncate) throws CSException;

    CSExtendedAttribute getExtendedAttribute(String name) throws CSException;

    CSExtendedAttribute[] getExtendedAttributes(String[] names) throws CSException;

    CSNameSizePair[] getExtendedAttributeNames(String pattern) throws CSException;

    void setExtendedAttributes(CSExtendedAttribute[] attributes) throws CSException;

    CSNameStatus[] deleteExtendedAttributes(String[] names) throws CSException;

    InputStream getExtendedAttributeInputStream(String name, boolean buffered) throws CSException;

    OutputStream getExtendedAttributeOutputStream(String name, boolean truncate) throws CSException;

    CSFile[] getFileRevisionHistory(int max) throws CSException;

    CSFileStatus[] getPredecessors() throws CSException;

    /** Puts back a revision of the file (see getPredecessors), or with null the staging copy. */
    void revert(CSFile revision) throws CSException;
}
