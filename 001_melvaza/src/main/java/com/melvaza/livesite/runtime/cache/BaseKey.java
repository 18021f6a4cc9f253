package com.melvaza.livesite.runtime.cache;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for Cache access keys built from a list of attribute values.
 */
public class BaseKey extends Key implements Serializable
{
  private static final long     serialVersionUID = 1L;
  
  /**
   * Transient, so the logger is never written into a serialized key.
   */
  protected transient Log mLogger = LogFactory.getLog(this.getClass());

  private List<String>          keyAttrValues;

  /**
   * Enhanced constructor for Key with attributes list
   * @param keyAttrValues the list of components that makeup the key
   */
  public BaseKey(List<String> keyAttrValues)
  {
    this.keyAttrValues = keyAttrValues;
  }

  /** {@inheritDoc} */
  public int hashCode(){
    HashCodeBuilder hcb = new HashCodeBuilder();
    for (String val : keyAttrValues){
      hcb.append(val);
    }
    return hcb.toHashCode();
  }
  /** {@inheritDoc} */
  public boolean equals(Object o){
    // Any BaseKey subclass, BaseClearKey included, can equal a plain BaseKey holding the same
    // values.
    if (!(o instanceof BaseKey))
      return false;
    if (this == o){
      return true;
    }
    BaseKey that = (BaseKey) o;
    if (keyAttrValues == null && that.keyAttrValues == null){ //If both tests are null, they are equal
      return true;
    }
    if (keyAttrValues == null || that.keyAttrValues == null){ //If either test is null, they are not equal
      return false;
    }
    // Comparing sizes first keeps the element loop from indexing past the shorter list.
    if (keyAttrValues.size() != that.keyAttrValues.size()){ //If sizes are not equal, they are not equal
      return false;
    }
    EqualsBuilder eb = new EqualsBuilder();
    // Order matters, so ["a","b"] does not equal ["b","a"].
    for (int i = 0; i < keyAttrValues.size(); i++){
      eb.append(this.keyAttrValues.get(i), that.keyAttrValues.get(i));
    }
    return eb.isEquals();
  }

  /** {@inheritDoc} */
  public String toString(){
    StringBuilder sb = new StringBuilder();
    // Values are joined with ':', so ["s","p"] gives "s:p". The cache stores entries under this
    // string, which means ["a:b"] and ["a","b"] share an entry even though equals keeps them
    // apart.
    for (int i = 0; i < keyAttrValues.size(); i++){
      sb.append(keyAttrValues.get(i));
      if (i < keyAttrValues.size() - 1 )
        sb.append(":");
    }
    return sb.toString();
  }

}
