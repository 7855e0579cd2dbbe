package com.fenlefen.common.db;

/**
 * Apply a collection of filters to a database row
 * to determine if a value is rejected or included
 * in a dataset.
 *
 */
public class Filter
{
	// list of constraint collections
	private Constraint[][] colConstraints;
	
	/**
	 * There is one slot per column. A slot left null places no constraint on that column.
	 */
	public Filter(int columnCount)
	{
		colConstraints = new Constraint[columnCount][];
	}


	/**
	 * Set one or more constraints on a column of this filter.
	 * Constrains must be AND-ed together. 
	 */
	public void addConstraints(int column, Constraint[] constraints)
	{
		// Replaces any constraints already set on the column. An index outside the column count
		// throws.
		colConstraints[column] = constraints;
	}


	/**
	 * Test an object against the selected constraints to determine
	 * if it passes through the filter.
	 *
	 * @return true if the object passes the filter
	 */
	public boolean allows(Object[] objs)
	{
		// A row may be longer than the column count; the extra elements are ignored.
		if (objs.length < colConstraints.length)
		{
			throw new IllegalArgumentException("Insufficient elements in "+
				"row for the number of constraints applied");
		}

		boolean pass = true;
		// Stops at the first failing constraint, so later constraints and columns are not
		// evaluated.
		for (int i=0; i< colConstraints.length; i++)
		{
			Constraint[] cons = colConstraints[i];
			
			// null definition means "allow all" for that element
			if (cons != null)
			{
				// if any constraint is not satisfied, then reject this one
				Object o = objs[i];
				for (Constraint c : cons)
				{
					if (!c.isSatisfied(o))
					{
						pass = false;
						break;
					}
				}
			}
			if (!pass)
			{
				break;
			}
		}
		return pass;
	}
}
