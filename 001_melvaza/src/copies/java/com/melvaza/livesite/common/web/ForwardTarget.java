package com.melvaza.livesite.common.web;

/**
 * Interface that marks a class as a target of a Forward in our 
 * ForwardAction framework.
 *
 * The implementing class extends its toString() method to entirely describe
 * the destination of a forward.
 */
public interface ForwardTarget
{
  /**
   * Redeclared only to state the contract. Every object already has toString, so nothing is
   * enforced.
   */
  public String toString();
}
