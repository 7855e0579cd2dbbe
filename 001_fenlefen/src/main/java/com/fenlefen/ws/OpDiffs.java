/*
 * Compares the operations of an old WSDL service with a new list of operations and sorts them into
 * created, updated and deleted sets, matching by binding QName and binding-operation name. The
 * caller passes either a second service or the same service with a chosen list of operations.
 */
package com.fenlefen.ws;

import com.fenlefen.trace.Trace;
import com.fenlefen.wsdl.Operation;
import com.fenlefen.wsdl.Service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;

public class OpDiffs {
   final Service oldService, newService;
   public final Set<Operation> deletedOps = new HashSet<>();
   public final Set<Operation> createdOps = new HashSet<>();
   public final Map<Operation, Operation> updatedOps = new HashMap<>();

   public OpDiffs(Service svc, List<Operation> newOps) {
      oldService = newService = svc;
      getChangesets(newOps);
   }

   public OpDiffs(Service svc, Service newservice) {
      oldService = svc;
      newService = newservice;
      getChangesets(newService.getOperations());
   }


   /**
    * Every old operation starts out as deleted. A new operation equal to an old one just clears it
    * and is counted nowhere. One whose binding or binding operation has no old counterpart is
    * created. One matched by binding QName and operation name is mapped to the old operation and
    * cleared from the deletions.
    */
   private void getChangesets(List<Operation> newOps) {
      deletedOps.addAll(oldService.getOperations());

      for (Operation op : newOps) {
         if (deletedOps.contains(op)) {
            deletedOps.remove(op);
            continue;
         }

         Binding newBinding = op.getBinding();
         Binding oldBinding = oldService.getSOAPBinding(newBinding.getQName());
         if (oldBinding == null) {
            createdOps.add(op);
            continue;
         }

         String bname = op.getBindingOperation().getName();
         BindingOperation oldbop = oldBinding.getBindingOperation(bname, null, null);
         if (oldbop == null) {
            createdOps.add(op);
            continue;
         }

         Operation oldOp = oldService.getOperation(oldbop);
         updatedOps.put(op, oldOp);
         deletedOps.remove(oldOp);
      }

      String msg = "The following operation changes were detected:";
      msg += "\nCreated:";
      for (Operation o : createdOps)
         msg += "\n\t" + o;
      msg += "\nUpdated:";
      for (Operation o : updatedOps.keySet())
         msg += "\n\t" + o;
      msg += "\nDeleted:";
      for (Operation o : deletedOps)
         msg += "\n\t" + o;
      Trace.debug(msg);
   }

   /**
    * Unchanged operations do not count as differences.
    */
   public boolean hasDiffs() {
      return (deletedOps.size() + createdOps.size() + updatedOps.size()) > 0;
   }
}
