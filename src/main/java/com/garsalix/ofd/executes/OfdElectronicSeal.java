/*
 * Signing step: sign() stores the data to sign, computed from the pages and the found positions.
 * For a SignatureInterByServer interface it also passes getToSignDataByte() to addSignData.
 */
package com.garsalix.ofd.executes;

import com.garsalix.ofd.signinter.SignatureInterByServer;

import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;

/**
 * 
 * @Description ofd电子印章
 */
public class OfdElectronicSeal extends AbstractSign{
	private String keyToSignData;

	/**
	 * Returns the value stored by the last sign() call or by setToSignData.
	 */
	public String getToSignData() {
		return keyToSignData;
	}
	
	public void setToSignData(String keyToSignData){
		this.keyToSignData = keyToSignData;
	}
	
	@Override
	protected void sign(int[] pagens, List<Object> hasFind) throws DocumentException, IOException, ZipException {
		keyToSignData = this.getToSignData(pagens, hasFind);
		if (getInter() instanceof SignatureInterByServer) {
			addSignData(getToSignDataByte());
		}
		
		
	}

	

}
