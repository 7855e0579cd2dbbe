/*
 * Abstract element of a presentation tree: a name, attributes, child nodes and optional direct
 * text. Subclasses fill these and decide how output renders them.
 */
package com.fenlefen.reporting.presentation;

import com.fenlefen.common.FenlefenException;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresentationNode
{
   protected String name;
   protected List<Attribute> attributes;
   protected List<BasePresentationNode> children;
   protected String directContent;

   public BasePresentationNode (String name)
   {
      this.name = name;
      // Both lists start empty, so adding never meets null. Attributes and children keep their
      // insertion order.
      this.attributes = new ArrayList<Attribute> ();
      this.children = new ArrayList<BasePresentationNode> ();
      this.directContent = null;
   }

   public void addChild (BasePresentationNode child)
   {
      this.children.add (child);
   }

   protected void addAttribute (Attribute attr)
   {
      this.attributes.add (attr);
   }

   public void setDirectContent (String directContent)
   {
      this.directContent = directContent;
   }

   /**
    * Appends to dest and returns it, so calls can be chained.
    */
   public abstract StringBuilder output (StringBuilder dest, boolean onlyChildren) throws FenlefenException;
}
