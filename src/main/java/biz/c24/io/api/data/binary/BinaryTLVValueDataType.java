package biz.c24.io.api.data.binary;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;

public class BinaryTLVValueDataType extends ComplexDataType {
    
    private String lengthFieldReference;
    
    private String typeFieldReference;
    
    /**
     * <p>Get the element (option) matching the given tag/type value, or null if no
     * such option exists. See {@link Utils#isValueWithinRange} for how the
     * code/range is matched.</p>
     * @param typeValue The string type/tag that we're interested in
     * @return The element matching the given tag/type (if there is one)
     */
    public Element getEnumType(String typeValue){
        Element result = null;
        for(int i=0; i<getElementDeclCount(); i++){
            // Only declarations whose type is BinaryTLVValueOptionDataType are tested. The first
            // match in declaration order wins, so an earlier option with an overlapping range
            // hides any later one.
            if(getElementDecl(i).getType() instanceof BinaryTLVValueOptionDataType && Utils.isValueWithinRange(typeValue, ((BinaryTLVValueOptionDataType)getElementDecl(i).getType()).getValue())){
                result = getElementDecl(i);
                break;
            }
        }
        // This stays null when nothing matches, including when there are no element declarations
        // at all.
        return result;
    }
    
    public String getLengthFieldReference() {
        return lengthFieldReference;
    }
    
    public void setLengthFieldReference(String lengthFieldReference) {
        this.lengthFieldReference = lengthFieldReference;
    }
    
    public String getTypeFieldReference() {
        return typeFieldReference;
    }
    
    public void setTypeFieldReference(String typeFieldReference) {
        this.typeFieldReference = typeFieldReference;
    }
}
