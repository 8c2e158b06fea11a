/*
 * Wraps a parsed message tree held in a ComplexDataObject and answers questions about it by
 * reading named child elements out of its header blocks. Every query first fetches a block through
 * one of the getBlockN methods, which return null when the root lacks that element. It then checks
 * that the wanted child is both declared and has at least one occurrence before reading it.
 * Numeric values are read by parsing the element's toString, and absence is reported as -1, false
 * or null rather than by an exception.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.data.ComplexDataObject;

public class SwiftMessage {

	/**
	 * Root of the parsed message; non-null once the constructor returns, and every block lookup
	 * starts from it.
	 */
	private ComplexDataObject rootObject;

	private static final String BLOCK_1_NAME = "Block1";
	private static final String BLOCK_2_NAME = "Block2";
	/**
	 * Alternative sub-element names that getBlock2 looks for, first inside Block2 and then
	 * directly under the root.
	 */
	private static final String OUTGOING_BLOCK_2_NAME = "Iblock2";
	private static final String INCOMING_BLOCK_2_NAME = "Oblock2";
	private static final String BLOCK_3_NAME = "Block3";
	private static final String BLOCK_4_NAME = "Block4";
	private static final String BLOCK_5_NAME = "Block5";
	
	private static final String MESSAGE_TYPE_NAME = "MessageType"; 
	private static final String SERVICE_ID_NAME = "ServiceID"; 
	private static final String LT_ADDRESS_NAME = "LTAddress";
	private static final String SESSION_NUMBER_NAME = "SessionNumber";
	private static final String SEQUENCE_NUMBER_NAME = "SequenceNumber";
	private static final String FIELD_451_ACCEPT_REJECT_NAME = "Field451AcceptReject"; 
	private static final String ACCCEPT_REJECT_NAME = "AcceptReject"; 
	private static final String INPUT_OUTPUT_IDENTIFIER = "InputOutputIdentifier";
	
	/**
	 * Values compared against the InputOutputIdentifier element of the resolved block 2.
	 */
	private static final String INCOMING_INDICATOR = "I";
	private static final String OUTGOING_INDICATOR = "O";
	
	/**
	 * Rejecting null here lets every getBlockN call dereference rootObject without its own check.
	 */
	public SwiftMessage(ComplexDataObject messageObject) {
		if(messageObject == null) {
			throw new NullPointerException();
		}
		this.rootObject = messageObject;
	
	}
	/**
	 * Parses the MessageType element of the resolved block 2 as a decimal integer, returning -1 if
	 * the block or element is absent. A non-numeric value makes parseInt throw
	 * NumberFormatException. isSystemMessage relies on -1 as the absent marker.
	 */
	public int getMessageType() {
		ComplexDataObject block2 = getBlock2();
		if(block2 == null) {
			return -1;
		}
		if(block2.containsElementDecl(MESSAGE_TYPE_NAME) && block2.getElementCount(MESSAGE_TYPE_NAME) != 0) {
			return Integer.parseInt(block2.getElement(MESSAGE_TYPE_NAME).toString());
		}
		return -1;
	}
	
	/**
	 * Calls equals on the element object with the string I, so the outcome rests on that element's
	 * equals; false when block 2 or the identifier is missing.
	 */
	public boolean isIncoming() {
		ComplexDataObject block2 = getBlock2();
		if(block2 == null) {
			return false;
		}
		if(block2.containsElementDecl(INPUT_OUTPUT_IDENTIFIER) && block2.getElementCount(INPUT_OUTPUT_IDENTIFIER) != 0) {
			return block2.getElement(INPUT_OUTPUT_IDENTIFIER).equals(INCOMING_INDICATOR);
		}
		return false;
	}
	
	public boolean isOutgoing() {
		ComplexDataObject block2 = getBlock2();
		if(block2 == null) {
			return false;
		}
		if(block2.containsElementDecl(INPUT_OUTPUT_IDENTIFIER) && block2.getElementCount(INPUT_OUTPUT_IDENTIFIER) != 0) {
			return block2.getElement(INPUT_OUTPUT_IDENTIFIER).equals(OUTGOING_INDICATOR);
		}
		return false;
	}
	
	/**
	 * True only when ServiceID parses to 1 and the message type is 0 through 99. For example,
	 * ServiceID 1 with type 15 gives true, while type 103 gives false. A missing type (-1) is
	 * excluded explicitly because it would otherwise pass the < 100 test.
	 */
	public boolean isSystemMessage() {
		ComplexDataObject block1 = getBlock1();
		if(block1 == null) {
			return false;
		}
		if(block1.containsElementDecl(SERVICE_ID_NAME) && block1.getElementCount(SERVICE_ID_NAME) != 0) {
			int messageType = getMessageType();
			return Integer.parseInt(block1.getElement(SERVICE_ID_NAME).toString()) == 1 && messageType < 100 && messageType != -1;
		}
		return false;
	}
	
	/**
	 * Any ServiceID other than 1 counts, so ServiceID 21, as tested by isAck and isNak, makes this
	 * true; a missing block 1 or ServiceID gives false.
	 */
	public boolean isServiceMessage() {
		ComplexDataObject block1 = getBlock1();
		if(block1 == null) {
			return false;
		}
		if(block1.containsElementDecl(SERVICE_ID_NAME) && block1.getElementCount(SERVICE_ID_NAME) != 0) {
			return Integer.parseInt(block1.getElement(SERVICE_ID_NAME).toString()) != 1;
		}
		return false;
	}
	
	/**
	 * Needs block 1 with a ServiceID, and block 4 holding Field451AcceptReject with an
	 * AcceptReject child. Returns true when ServiceID parses to 21 and AcceptReject is 0.
	 * AcceptReject is cast to Integer and unboxed, so any other element type raises
	 * ClassCastException.
	 */
	public boolean isAck() {
		ComplexDataObject block1 = getBlock1();
		ComplexDataObject block4 = getBlock4();
		if(block1 == null || block4 == null) {
			return false;
		}
		if(block1.containsElementDecl(SERVICE_ID_NAME) && block1.getElementCount(SERVICE_ID_NAME) != 0) {
			if(block4.containsElementDecl(FIELD_451_ACCEPT_REJECT_NAME) && block4.getElementCount(FIELD_451_ACCEPT_REJECT_NAME) != 0) {
				ComplexDataObject field451 = (ComplexDataObject) block4.getElement(FIELD_451_ACCEPT_REJECT_NAME);
				if(field451.containsElementDecl(ACCCEPT_REJECT_NAME) && field451.getElementCount(ACCCEPT_REJECT_NAME) != 0) {
					return (Integer.valueOf(block1.getElement(SERVICE_ID_NAME).toString())) == 21 && (Integer)field451.getElement(ACCCEPT_REJECT_NAME) == 0;
				}
				return false;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Same checks as isAck, but AcceptReject must be 1. With ServiceID 21, a value of 0 makes
	 * isAck true and 1 makes isNak true; any other value leaves both false.
	 */
	public boolean isNak() {
		ComplexDataObject block1 = getBlock1();
		ComplexDataObject block4 = getBlock4();
		if(block1 == null || block4 == null) {
			return false;
		}
		if(block1.containsElementDecl(SERVICE_ID_NAME) && block1.getElementCount(SERVICE_ID_NAME) != 0) {
			if(block4.containsElementDecl(FIELD_451_ACCEPT_REJECT_NAME) && block4.getElementCount(FIELD_451_ACCEPT_REJECT_NAME) != 0) {
				ComplexDataObject field451 = (ComplexDataObject) block4.getElement(FIELD_451_ACCEPT_REJECT_NAME);
				if(field451.containsElementDecl(ACCCEPT_REJECT_NAME) && field451.getElementCount(ACCCEPT_REJECT_NAME) != 0) {
					return (Integer.valueOf(block1.getElement(SERVICE_ID_NAME).toString())) == 21 && (Integer)field451.getElement(ACCCEPT_REJECT_NAME) == 1;
				}
				return false;
			}
			return false;
		}
		return false;
	}
		
	/**
	 * Returns the Block1 element, or null if it is undeclared or has zero occurrences; getBlock3,
	 * getBlock4 and getBlock5 follow the same pattern.
	 */
	public ComplexDataObject getBlock1() {
		if(rootObject.containsElementDecl(BLOCK_1_NAME) && rootObject.getElementCount(BLOCK_1_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_1_NAME);
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves block 2 in a fixed order. If Block2 exists, its Iblock2 child is returned first,
	 * then its Oblock2 child, and otherwise Block2 itself. Without Block2, a root-level Iblock2
	 * and then Oblock2 are tried, and null comes last. For example, a Block2 containing only
	 * Oblock2 yields that Oblock2 object, which every block-2 query then reads.
	 */
	public ComplexDataObject getBlock2() {
		if(rootObject.containsElementDecl(BLOCK_2_NAME) && rootObject.getElementCount(BLOCK_2_NAME) > 0 ) {
			ComplexDataObject block2 = (ComplexDataObject) rootObject.getElement(BLOCK_2_NAME);
			if(block2.containsElementDecl(OUTGOING_BLOCK_2_NAME) && block2.getElementCount(OUTGOING_BLOCK_2_NAME) > 0) {
				return (ComplexDataObject) block2.getElement(OUTGOING_BLOCK_2_NAME);
			} else if(block2.containsElementDecl(INCOMING_BLOCK_2_NAME) && block2.getElementCount(INCOMING_BLOCK_2_NAME) > 0){
				return (ComplexDataObject) block2.getElement(INCOMING_BLOCK_2_NAME);
			} else {
				return block2;
			
			}
		}else if(rootObject.containsElementDecl(OUTGOING_BLOCK_2_NAME) && rootObject.getElementCount(OUTGOING_BLOCK_2_NAME) > 0) {
			return(ComplexDataObject) rootObject.getElement(OUTGOING_BLOCK_2_NAME);
		} else if(rootObject.containsElementDecl(INCOMING_BLOCK_2_NAME) && rootObject.getElementCount(INCOMING_BLOCK_2_NAME) > 0) {
			return(ComplexDataObject) rootObject.getElement(INCOMING_BLOCK_2_NAME);	
		} else {
			return null;
		}
	}
	
	public ComplexDataObject getBlock3() {
		if(rootObject.containsElementDecl(BLOCK_3_NAME) && rootObject.getElementCount(BLOCK_3_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_3_NAME);
		} else {
			return null;
		}
	}
	
	public ComplexDataObject getBlock4() {
		if(rootObject.containsElementDecl(BLOCK_4_NAME) && rootObject.getElementCount(BLOCK_4_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_4_NAME);
		} else {
			return null;
		}
	}
	
	public ComplexDataObject getBlock5() {
		if(rootObject.containsElementDecl(BLOCK_5_NAME) && rootObject.getElementCount(BLOCK_5_NAME) != 0) {
			return (ComplexDataObject) rootObject.getElement(BLOCK_5_NAME);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads LTAddress from block 1; getTargetLTAddress reads the same element name from the
	 * resolved block 2, so the two differ only in which block they use.
	 */
	public ComplexDataObject getSourceLTAddress() {
		ComplexDataObject block1 = getBlock1();
		if(block1 == null) {
			return null;
		}
		if(block1.containsElementDecl(LT_ADDRESS_NAME) && block1.getElementCount(LT_ADDRESS_NAME) != 0) {
			return (ComplexDataObject) block1.getElement(LT_ADDRESS_NAME);
		}
		return null;
	}
	
	public ComplexDataObject getTargetLTAddress() {
		ComplexDataObject block2 = getBlock2();
		if(block2 == null) {
			return null;
		}
		if(block2.containsElementDecl(LT_ADDRESS_NAME) && block2.getElementCount(LT_ADDRESS_NAME) != 0) {
			return (ComplexDataObject) block2.getElement(LT_ADDRESS_NAME);
		}
		return null;
	}
	
	/**
	 * Session and sequence numbers both come from block 1 and use -1 when missing; parseInt throws
	 * on non-numeric text.
	 */
	public int getSessionNumber() {
		ComplexDataObject block1 = getBlock1();
		if(block1 == null) {
			return -1;
		}
		if(block1.containsElementDecl(SESSION_NUMBER_NAME) && block1.getElementCount(SESSION_NUMBER_NAME) != 0) {
			return Integer.parseInt(block1.getElement(SESSION_NUMBER_NAME).toString());
		}
		return -1;
	}
	
	public int getSequenceNumber() {
		ComplexDataObject block1 = getBlock1();
		if(block1 == null) {
			return -1;
		}
		if(block1.containsElementDecl(SEQUENCE_NUMBER_NAME) && block1.getElementCount(SEQUENCE_NUMBER_NAME) != 0) {
			return Integer.parseInt(block1.getElement(SEQUENCE_NUMBER_NAME).toString());
		}
		return -1;
	}
	
	/**
	 * Returns the same root passed to the constructor, so changes made through it are seen by
	 * every query here.
	 */
	public ComplexDataObject getMessageObject() {
		return rootObject;
	}
}
