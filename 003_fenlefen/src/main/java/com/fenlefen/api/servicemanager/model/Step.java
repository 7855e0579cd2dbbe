/*
 * One named step of a service template, holding an ordered list of instructions. Its
 * create-instruction URI is built from the owning template's root, the template id and the
 * URL-encoded step id. A step read through the no-argument constructor has no template, so its
 * root is empty. updateInstruction replaces an instruction in place, keeping its position.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { 
		"id",
		"name",
		"instructions"

		})
public class Step {


	// Used by the XML binding when reading a step.
	protected Step() {
	}

	// setUris runs last because it reads the template and id set just before it.
	public Step( ServiceTemplate template, String name, String id ) {
		this.name = name;
		this.template = template;
		this.id = id;
		setUris();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@XmlElement private  String name;
	@XmlElement	private  String id;
	@XmlElement private ArrayList<StepInstruction> instructions = new ArrayList<StepInstruction>() ;
	
	@XmlTransient
	public Collection<StepInstruction> getInstructions()
	{
		return instructions;
	}

	// Copies into the existing list instead of adopting the argument, so the field always stays an
	// ArrayList.
	public void setInstructions( Collection<StepInstruction> instructions)  {
		this.instructions.clear();
		this.instructions.addAll(instructions);
	}

	public void addInstruction( StepInstruction instruction ) {
		instructions.add( instruction );
	}
	
	public StepInstruction getInstruction(String id) {
		StepInstruction found = null;
		for ( StepInstruction si : instructions )
		{
			if ( si.getId().equals( id ) ) {
				found = si;
				break;
			}
		}
		return found;
	}
	
	protected String getResourceRoot() {
		// Without a template this yields "", so the create URI becomes "/" + the encoded id +
		// "/instructions".
		return (null == template)? "" : template.getResourceRoot() + "/" + template.getId() + "/steps";
	}
	
	protected ServiceTemplate template;

	// Keeps the list position of the old instruction, re-points the new one at this step and
	// rebuilds its URIs before storing it. An id with no match throws IllegalArgumentException.
	public void updateInstruction( StepInstruction newsi) {
		for ( int i=0; i<instructions.size(); i++ ) {
			StepInstruction si = instructions.get( i );
			if ( si.getId().equals(  newsi.getId() ) ) {
				newsi.step = this;
				newsi.setUris();
				instructions.set( i, newsi );
				return;
			}
		}
		throw new IllegalArgumentException( "Unknown step id: ["+newsi.getId()+"]" );
	}
	public ServiceManagerURI getCreateStepInstructionUri() {
		return createStepInstructionUri;
	}
	@XmlTransient
	public void setCreateStepInstructionUri( ServiceManagerURI createStepInstructionUri) {
		this.createStepInstructionUri = createStepInstructionUri;
	}

	@XmlElement
	private ServiceManagerURI createStepInstructionUri;

	protected void setUris() {

		// The step id is passed through UTF8Codec.encode before being placed in the path.
		setCreateStepInstructionUri(new ServiceManagerURI(
				"createStepInstructionUri", (getResourceRoot()+"/" + UTF8Codec.encode(getId()) + "/instructions"), ServiceManager.POST));
	
	}

	public void deleteInstruction(StepInstruction sti) {
		// Removes the first entry equal to the argument; nothing happens when it is absent.
		instructions.remove( sti );
		
	}

}
