/*
 * Keeps, under a web service entity in the entity store, the operations of a WSDL service that are
 * selected. They are stored as one [OperationList] entity naming the service, with an [Operation]
 * child for each operation. fromStore rebuilds the selection by matching the stored children
 * against the live WSDL, toStore replaces the whole branch, and syncOps applies an OpDiffs change
 * set to it. Operations are identified by binding QName, binding-operation name, and input and
 * output names.
 */
package com.fenlefen.ws;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.BranchPruner;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.wsdl.Operation;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.xml.namespace.QName;

public class OperationList {
   public final List<Operation> operations;
   public final QName serviceName;

   private static final String SHK_OPLIST = "[OperationList]";
   
   /**
    * A null service name is rejected, while the operation list is kept exactly as passed.
    */
   private OperationList(QName svc, List<Operation> ops) {
      if (svc == null)
         throw new IllegalArgumentException("No service specified");
      serviceName = svc;
      operations = ops;
   }

   public static OperationList fromStore(EntityStore es, Entity ws, WSDLDocument doc) throws EntityStoreException {
      ShorthandKeyFinder skf = new ShorthandKeyFinder(es);
      List<Operation> ops = new ArrayList<>();
      Entity oplist = skf.getEntity(ws.getPK(), OperationList.SHK_OPLIST);
      // The stored name is the QName string form, such as {urn:a}Svc, which valueOf parses back.
      QName svcName = QName.valueOf(oplist.getStringValue("name"));

      // Only the first service with that QName is scanned; if none matches, the returned list is
      // empty.
      for (Service s : doc.getWebServices()) {
         if (!s.getQName().equals(svcName))
            continue;

         Set<String> bops = new HashSet<>();
         for (Entity ope : skf.getEntities(oplist.getPK(), "[Operation]")) {
            String binding = ope.getStringValue("bindingName");
            String bindingOperation = ope.getStringValue("bindingOperation");
            String bindingInput = ope.getStringValue("bindingInput");
            String bindingOutput = ope.getStringValue("bindingOutput");
            bops.add(opDesc(binding, bindingOperation, bindingInput, bindingOutput));
         }

         for (Operation op : s.getOperations()) {
            BindingOperation bop = op.getBindingOperation();
            BindingOutput bo = bop.getBindingOutput();
            String desc = opDesc(
                  op.getBinding().getQName().toString(),
                  bop.getName(),
                  bop.getBindingInput().getName(),
                  (bo == null) ? null : bo.getName()
            );
            // A WSDL operation is kept only if its four-part key equals a stored one, so stored
            // entries with no live operation are dropped silently.
            if (bops.contains(desc))
               ops.add(op);
         }
         break;
      }
      return new OperationList(svcName, ops);
   }

   /**
    * Joins the four parts with colons, turning a null input or output into an empty part: binding
    * {urn:a}B, operation Get, no input and output GetResp give {urn:a}B:Get::GetResp.
    */
   public static String opDesc(String binding, String bindingOperation, String bindingInput, String bindingOutput) {
      return binding + ":" + bindingOperation + ":" +
            ((bindingInput == null) ? "" : bindingInput) + ":" +
            ((bindingOutput == null) ? "" : bindingOutput);
   }

   /**
    * Expects the list entity to exist already under wsPK.
    */
   public static void syncOps(EntityStore es, ESPK wsPK, OpDiffs od) throws EntityStoreException {
      Entity ops = getOpsList(es, wsPK);

      for (Operation op : od.createdOps)
         addOperation(es, ops, op);

      for (Operation op : od.deletedOps)
         removeOperation(es, ops, op);

      for (Map.Entry<Operation, Operation> op : od.updatedOps.entrySet())
         updateOperation(es, ops, op);

      // The list is renamed to the new service, since the two compared services may differ.
      ops.setStringField("name", od.newService.getQName().toString());
      es.updateEntity(ops);
   }

   private static Entity getOpsList(EntityStore es, ESPK wsPK) throws EntityStoreException {
      ShorthandKeyFinder skf = new ShorthandKeyFinder(es);
      return skf.getEntity(wsPK, SHK_OPLIST);
   }

   public static OperationList toStore(EntityStore es, ESPK wsPK, Service svc, List<Operation> selectedOperations) throws EntityStoreException {
      Entity ops = getOpsList(es, wsPK);
      // Any earlier list and its children are removed first, so the result holds only the selected
      // operations.
      if (ops != null) {
         // Clear all old data.
         BranchPruner bp = new BranchPruner(es);
         bp.prune(ops.getPK());
      }

      ops = EntityStoreDelegate.createDefaultedEntity(
            es, es.getTypeForName("OperationList")
      );
      ops.setStringField("name", svc.getQName().toString());
      // The added entity is read back by its new key, so that the operation children attach
      // beneath it.
      ops = es.getEntity(es.addEntity(wsPK, ops));

      for (Operation op : selectedOperations)
         addOperation(es, ops, op);

      return new OperationList(svc.getQName(), selectedOperations);
   }

   private static void addOperation(EntityStore es, Entity ops, Operation op) throws EntityStoreException {
      Binding b = op.getBinding();
      BindingOperation bop = op.getBindingOperation();
      // The binding input is used without a null check, so every operation needs one; the output
      // may be absent.
      BindingInput bi = bop.getBindingInput();
      BindingOutput bo = bop.getBindingOutput();

      String bname = b.getQName().toString();
      Entity eop = EntityStoreDelegate.create(es, "[Operation]");
      eop.setFields(
            new Object[][] {
                  { "bindingName", bname },
                  { "bindingOperation", bop.getName() },
                  { "bindingInput", bi.getName() },
                  { "bindingOutput", (bo == null) ? null : bo.getName() }
            }
      );

      // Only add the operation if it isn't stored already.
      String key = ShorthandKeyFinder.escape("[Operation]bindingName=" + bname + ",bindingOperation="+ bop.getName());
      // The lookup matches only the binding and operation name, so a second operation differing
      // only in input or output names is not added.
      if (EntityStoreDelegate.getEntity(es, ops.getPK(), key) == null)
         es.addEntity(ops.getPK(), eop);
   }

   private static void removeOperation(EntityStore es, Entity ops, Operation op) throws EntityStoreException {
      Binding b = op.getBinding();
      String bname = b.getQName().toString();
      BindingOperation bop = op.getBindingOperation();

      // Uses the same two-part key as addOperation, so input and output names play no part in
      // deletion.
      String key = ShorthandKeyFinder.escape("[Operation]bindingName=" + bname + ",bindingOperation="+ bop.getName());
      Entity e = EntityStoreDelegate.getEntity(es, ops.getPK(), key);
      if (e != null)
         es.deleteEntity(e.getPK());
   }

   private static void updateOperation(EntityStore es, Entity ops, Map.Entry<Operation, Operation> opmap) throws EntityStoreException {
   }
}
