package biz.c24.io.api.data.target2;

import java.util.Date;

/**
 * One parsed line of the TARGET2 directory. Only the fields read by TARGET2Validator are kept; the
 * rest of the line is discarded.
 */
public class Target2Directory
{
	private String BIC;
    private Date validFrom;
    private Date validTill;
    private String participationType;
	/**
	 * Compared with "D" by TARGET2Validator to reject deleted records.
	 */
	private String typeOfChange;
	
	/**
	 * @param bIC
	 *            the bIC to set
	 */
	public void setBIC(String bIC)
	{
		BIC = bIC;
	}

	/**
	 * @param validFrom
	 *            the validFrom to set
	 */
	public void setValidFrom(Date validFrom)
	{
		this.validFrom = validFrom;
	}

	/**
	 * @param validTill
	 *            the validTill to set
	 */
	public void setValidTill(Date validTill)
	{
		this.validTill = validTill;
	}

	/**
	 * @param participationType
	 *            the participationType to set
	 */
	public void setParticipationType(String participationType)
	{
		this.participationType = participationType;
	}

	public void setTypeOfChange(String typeOfChange) {
		this.typeOfChange = typeOfChange;
	}

	/**
	 * @return the bIC
	 */
	public String getBIC()
	{
		return BIC;
	}

	/**
	 * @return the validFrom
	 */
	public Date getValidFrom()
	{
		return validFrom;
	}

	/**
	 * @return the validTill
	 */
	public Date getValidTill()
	{
		return validTill;
	}

	/**
	 * @return the participationType
	 */
	public String getParticipationType()
	{
		return participationType;
	}

	public String getTypeOfChange() {
		return typeOfChange;
	}

	@Override
	public String toString()
	{
		// typeOfChange is left out of this text.
		return "\n\nBIC:" + BIC + "\n" + "Valid from:" + validFrom + "\n"
		        + "Valid till:" + validTill + "\n" + "Participation type:"
		        + participationType;
	}
}
