/*
 * Concrete node that writes itself and its subtree as XML-style markup. The typed add methods wrap
 * each value in an Attribute with the matching type code. output writes the opening tag with its
 * attributes, then the children recursively, then the direct text, then the closing tag. toString
 * gives the same text, or an empty string on failure.
 */
package com.fenlefen.reporting.presentation;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

public class PresentationNode extends BasePresentationNode
{
   public PresentationNode (String name)
   {
      super (name);
   }

   public void addBooleanAttribute (String name, Boolean value)
   {
      addAttribute (new Attribute (name, Attribute.Type.BooleanAttribute, value));
   }
   
   public void addIntAttribute (String name, Integer value)
   {
      addAttribute (new Attribute (name, Attribute.Type.IntegerAttribute, value));
   }
   
   public void addLongAttribute (String name, Long value)
   {
      addAttribute (new Attribute (name, Attribute.Type.LongAttribute, value));
   }

   public void addStringAttribute (String name, String value)
   {
      addAttribute (new Attribute (name, Attribute.Type.StringAttribute, value));
   }

   public StringBuilder output (StringBuilder dest, boolean onlyChildren) throws FenlefenException
   {
      boolean hasDirectContent;

      // An empty string counts as no content, so a node with "" and no children closes itself.
      if (directContent != null && directContent.length () > 0)
         hasDirectContent = true;
      else
         hasDirectContent = false;
      // With onlyChildren set, the node's own tags and its direct text are left out and only the
      // children are written. For example, node "r" with a childless child "c" gives "<c />".
      if (!onlyChildren)
      {
         dest.append ("<" + name + " ");
         for (Attribute attr:this.attributes)
            attr.output (dest);
         if (children.size () == 0 && !hasDirectContent)
            dest.append ("/>");
         else
            dest.append (">");
      }
      if (children.size () != 0 || hasDirectContent)
      {
         // Children are always written in full, with their own tags.
         for (BasePresentationNode e:children)
            e.output (dest, false);
         if (!onlyChildren)
         {
            // Direct text is appended as is, without escaping, and after all child elements.
            if (hasDirectContent)
               dest.append (directContent);
            dest.append ("</" + name + ">");
         }
      }
      return dest;
   }

   public String output () throws FenlefenException
   {
      StringBuilder sBuilder = new StringBuilder();
      return this.output (sBuilder, false).toString ();
   }

   public String toString ()
   {
      try
      {
         return output ();
      }
      catch (FenlefenException ve)
      {
         // The error is logged and an empty string is returned instead of markup.
         Trace.error (ve);
      }
      return "";
   }
}
