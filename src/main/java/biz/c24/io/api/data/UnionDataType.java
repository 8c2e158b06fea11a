/*
 * Simple data type whose value may match any of an ordered list of member types, and that order
 * decides which member handles it. Parsing keeps the first member that succeeds, and formatting
 * uses the first member that accepts the value's class. Validation runs the members against a
 * private ValidationManager and forwards only the chosen events to the caller's manager.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnionDataType
	extends SimpleDataType
{
	private final List<SimpleDataType> memberTypeList = new ArrayList<SimpleDataType>(2);

	

	public UnionDataType()
	{
		this(false);
	}

	UnionDataType(boolean singleton)
	{
		super(singleton);
	}
	


	public int getMemberTypeCount()
	{
		return memberTypeList.size();
	}
	
	public SimpleDataType getMemberType(int index)
	{
		return memberTypeList.get(index);
	}
	
	public void addMemberType(SimpleDataType memberType)
	{
		checkSingleton();
		if (memberType == null)
			throw new NullPointerException();
		
		memberTypeList.add(memberType);
	}
	
	public void removeMemberType(int index)
	{
		checkSingleton();
		memberTypeList.remove(index);
	}



	/**
	 * Needs at least one member, because the default value comes from the first member.
	 */
	Object createObject(DataComponent definingDataComponentDecl)
	{
		return getMemberType(0).createObject(null);
	}



	public Class getValidObjectClass()
	{
		if (getMemberTypeCount() > 0)
		{
			return getMemberType(0).getValidObjectClass();
		}
		else
		{
			// With no members there is no valid class, and this is reported as void.class.
			return void.class;
		}
	}

	public boolean isValidObjectClass(Class c)
	{
		final int memberTypeCount = getMemberTypeCount();
		for (int i=0; i<memberTypeCount; i++)
		{
			if (getMemberType(i).isValidObjectClass(c))
				return true;
		}
		return false;
	}



	/**
	 * Smallest minimum over all members, e.g. members with minimums 2 and 5 give 2; with no
	 * members the result stays Integer.MAX_VALUE.
	 */
	public int getMinSize()
	{
		int minSize = Integer.MAX_VALUE;

		final int memberTypeCount = getMemberTypeCount();
		for (int i=0; i<memberTypeCount; i++)
		{
			minSize = Math.min(minSize, getMemberType(i).getMinSize());
		}

		return minSize;
	}

	/**
	 * Largest maximum over all members; with no members the result stays Integer.MIN_VALUE.
	 */
	public int getMaxSize()
	{
		int maxSize = Integer.MIN_VALUE;

		final int memberTypeCount = getMemberTypeCount();
		for (int i=0; i<memberTypeCount; i++)
		{
			maxSize = Math.max(maxSize, getMemberType(i).getMaxSize());
		}

		return maxSize;
	}
	


	public Object parseObject(String str, boolean external)
		throws ParserException
	{
		// Try the external types first when requested
		if(external)
		{
			Object obj = parseObjectExternal(str,null);
			if(obj!=null)
				return obj;
		}

		// Collects each member's failure message, one per line, for the final error.
		StringBuffer sb = null;
		
		int memberTypeCount = getMemberTypeCount();
		for (int i=0; i<memberTypeCount; i++)
		{
			try {
				return getMemberType(i).parseObject(str);
            } catch (ParserException pe)
            {
            	if (sb==null)
            	{
            		sb = new StringBuffer();
            	}
				else
				{
					sb.append("\n");
				}
				sb.append(pe.getMessage());
            }
		}
		// Reached only when every member threw, so the message lists all of their reasons.
		throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,getName(), "The value '" + str + "' could not be parsed against any member type:\n" + sb.toString());
	}
	

	
	public String formatObject(Object obj,boolean external)
	{
		if(external)
		{
			String str = formatObjectExternal(obj);
			if(str!=null)
				return str;
		}

		int memberTypeCount = getMemberTypeCount();
		for (int i=0; i<memberTypeCount; i++)
		{
			SimpleDataType memberType = getMemberType(i);
			// Picks the member by the value's runtime class, not by its content.
			if (memberType.isValidObjectClass(obj.getClass()))
			{
				return memberType.formatObject(obj);
			}
		}
		
		throw new IllegalArgumentException("The class of object '" + obj + "' is not recognised by any member type");
	}
	

	
	/**
	 * Listener for the private manager in validateProperties; it records passed and failed events
	 * instead of acting on them.
	 */
	private static class UnionValidationEventCollector implements ValidationListener
	{
		private List<ValidationEvent> passes = new LinkedList<ValidationEvent>();
		private List<ValidationEvent> fails = new LinkedList<ValidationEvent>();
		
		public void validationPassed(ValidationEvent ve)
		{
			passes.add(ve);
		}

		public void validationFailed(ValidationEvent ve)
		{
			fails.add(ve);
		}
		
		/**
		 * Only passes are cleared, so failures pile up across all the members tried.
		 */
		public void resetPassEvents()
		{
			passes.clear();
		}

		public List<ValidationEvent> getPasses()
		{
			return passes;
		}

		public List<ValidationEvent> getFails()
		{
			return fails;
		}
	}
	
	
	
	public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context, ValidationManager manager, boolean duringParsing)
		throws ValidationException
	{
		// The union's own validators and pattern apply first. Members are validated, with their
		// own limits outside parsing, against a private manager; only the events of the
		// first matching member (or all failures if none match) are passed on.
		boolean valid = super.validateProperties(object, comp, context, manager, duringParsing);
		// A separate manager, so member results reach the collector rather than the caller's
		// manager.
		ValidationManager vm = new ValidationManager();
		vm.setEventBased(true);
		UnionValidationEventCollector vec = new UnionValidationEventCollector();
		vm.addValidationListener(vec);
		
		for(SimpleDataType type : memberTypeList){
			// Drops the previous member's passes so only the matching member's passes are
			// forwarded; once a member matches, earlier members' failures are dropped too.
			vec.resetPassEvents();
			if (type.isValidObjectClass(object.getClass()) &&
			        (duringParsing ? type.validateProperties(object, comp, context, vm, true) : type.validateProperties(object, comp, context, vm))){

				for(ValidationEvent ve : vec.getPasses()){
					manager.fireValidationEvent(ve);
				}
				// Returns the union's own result, so a failure in super.validateProperties still
				// makes the call false even when a member matches.
				return valid;
			}
		}
		for(ValidationEvent ve : vec.getFails()){
			manager.fireValidationEvent(ve);
		}
		return false;
	}
}
