/*
 * Holds one attribute's name, a type code and a value, and writes it as `name="value" ` into a
 * StringBuilder. The type code decides how the value is cast and turned into text. Only string
 * values go through XML escaping. A code with no matching case raises FenlefenException.
 */
package com.fenlefen.reporting.presentation;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.xml.XMLUtils;

public class Attribute
{
   protected String name;
   protected int type;
   protected Object value;

   public Attribute (String name, int type, Object value)
   {
      this.name = name;
      this.type = type;
      this.value = value;
   }

   public void output (StringBuilder dest) throws FenlefenException
   {
      String outValue;

      // The value must be the wrapper class matching the type code, or the cast throws
      // ClassCastException. A null Boolean, Integer or Long value throws NullPointerException when
      // it is turned into text.
      switch (type)
      {
         case Type.BooleanAttribute:
         {
            Boolean bval = (Boolean) value;
            if (bval.equals (Boolean.TRUE))
               outValue = "true";
            else
               outValue = "false";
            break;
         }
         case Type.IntegerAttribute:
         {
            Integer ival = (Integer) value;
            outValue = ival.toString();
            break;
         }
         case Type.LongAttribute:
         {
            Long lval = (Long) value;
            outValue = lval.toString();
            break;
         }
         case Type.StringAttribute:
         {
            String sval = (String) value;
            outValue = XMLUtils.escape (sval);
            break;
         }
         default:
            throw new FenlefenException ("Internal error: unsupported attribute type " + Integer.toString (type) + " for attribute '" + name + "'.");
      }
      // The trailing space keeps the attribute apart from the next one, so name "id" with Integer
      // 5 appends `id="5" `.
      dest.append (name + "=\"" + outValue + "\" ");
   }

   public interface Type
   {
      /**
       * This code has no case in output, so an untyped attribute always fails when it is written.
       */
      public static final int UntypedAttribute = 0;
      public static final int BooleanAttribute = 1;
      public static final int IntegerAttribute = 2;
      public static final int LongAttribute = 3;
      public static final int StringAttribute = 4;
   }
}
