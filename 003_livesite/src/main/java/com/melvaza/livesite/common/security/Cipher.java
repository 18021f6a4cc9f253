/*
 * Encrypts and decrypts strings with a symmetric key built from a caller-supplied string, using
 * Blowfish when created through getBlowFishCipher. Each instance holds only the key spec, and each
 * call makes its own JCE cipher from it. Two pairs work together: encrypt and decrypt carry
 * ciphertext as an ISO-8859-1 string, while encrypt64 and decrypt64 carry it as Base64. Checked
 * JCE exceptions are rethrown as SecurityException with the original as cause. The two helpers at
 * the end turn bytes into two-digit hex text and back.
 */
package com.melvaza.livesite.common.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Used to create a symetric key cypher.
 * 
 */
public class Cipher
{
    /**
     * Holds the blowfish algorithm string
     */
    private static final String ALOGORITHM_BLOWFISH = "blowfish";


    /**
     * Holds our secret key spec
     */
    private SecretKeySpec    mKeySpec = null;

    /**
     * ctor
     */
    protected Cipher(String pKey, String pAlgorithm)
    {
        // The key bytes come from the platform default charset, so the same key string must give
        // the same bytes wherever its values are decrypted.
        mKeySpec = new SecretKeySpec(pKey.getBytes(), pAlgorithm);
    }


    /**
     * encrypt the passed value with out new seeded keyvalue.
     * 
     * @param pValue a String, to be encrypted.
     * @return A string built from the encrypted bytes.
     */
    public String encrypt(String pValue)
    {
        String ret = null;

        try
        {
            // Only the algorithm name is given, so mode and padding are the provider's defaults. A
            // fresh cipher per call means no cipher state is shared between calls on this
            // instance.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(mKeySpec.getAlgorithm());
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, mKeySpec);
            // ISO-8859-1 maps every byte 0 to 255 to exactly one char, so decrypt can recover the
            // exact ciphertext bytes by encoding back with the same charset.
            ret = new String(cipher.doFinal(pValue.getBytes()), StandardCharsets.ISO_8859_1);
                       
        } catch (NoSuchAlgorithmException e)
        {
            // Each checked JCE failure becomes an unchecked SecurityException, so callers need not
            // declare these exceptions but can still reach the cause.
            SecurityException se = new SecurityException("Failed to encrypt value" + pValue);
            se.initCause(e);
            throw se;
        } catch (BadPaddingException e)
        {
            SecurityException se = new SecurityException("Failed to encrypt value" + pValue);
            se.initCause(e);
            throw se;
        } catch (NoSuchPaddingException e)
        {
            SecurityException se = new SecurityException("Failed to encrypt value" + pValue);
            se.initCause(e);
            throw se;
        } catch (InvalidKeyException e)
        {
            SecurityException se = new SecurityException("Failed to encrypt value" + pValue);
            se.initCause(e);
            throw se;
        } catch (IllegalBlockSizeException e)
        {
            SecurityException se = new SecurityException("Failed to encrypt value" + pValue);
            se.initCause(e);
            throw se;
         }

        return ret;
    }


	/**
	 * encrypt 64
	 *
	 * Encrypts data and returns a Base64 representation of the data.
	 * 
	 * @param pValue
	 * @return
	 */
	public String encrypt64(String pValue)
	{
		String ret = null;

		try
		{

			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(mKeySpec.getAlgorithm());
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, mKeySpec);
			// Base64 output is plain ASCII text, and decrypt64 reverses it before decrypting.
			ret = Base64.getEncoder().encodeToString(cipher.doFinal(pValue.getBytes()));
			

		} catch (NoSuchAlgorithmException e)
		{
			SecurityException se = new SecurityException("Failed to encrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (BadPaddingException e)
		{
			SecurityException se = new SecurityException("Failed to encrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (NoSuchPaddingException e)
		{
			SecurityException se = new SecurityException("Failed to encrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (InvalidKeyException e)
		{
			SecurityException se = new SecurityException("Failed to encrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (IllegalBlockSizeException e)
		{
			SecurityException se = new SecurityException("Failed to encrypt value " + pValue);
			se.initCause(e);
			throw se;
		}

		return ret;
	}
    

    /**
     * decrypt the passed value
     * 
     * @param pValue is encrypted
     */
    public String decrypt(String pValue)
    {
        String hexTxt = null;

        try
        {

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(mKeySpec.getAlgorithm());
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, mKeySpec);
            // Encoding with ISO-8859-1 undoes encrypt's byte-to-char mapping. The plaintext bytes
            // are then read with the default charset, matching the getBytes call in encrypt. Input
            // whose length or padding does not check out fails in doFinal and is rethrown below as
            // SecurityException.
            hexTxt = new String(cipher.doFinal(pValue.getBytes(StandardCharsets.ISO_8859_1)));
        } 
        catch (NoSuchAlgorithmException e)
        {
            SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
            se.initCause(e);
            throw se;
        } catch (BadPaddingException e)
        {
            SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
            se.initCause(e);
            throw se;
        } catch (NoSuchPaddingException e)
        {
            SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
            se.initCause(e);
            throw se;
        } catch (InvalidKeyException e)
        {
            SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
            se.initCause(e);
            throw se;
        } catch (IllegalBlockSizeException e)
        {
            SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
            se.initCause(e);
            throw se;
        }

        return hexTxt;
    }

	/**
	 * decrypt 64
	 * 
	 * Decrypts data in Base64 representation of the data. 
	 * This is assumed to come from the encrypt64 call.
	 * 
	 * @param pValue is encrypted
	 */
	public String decrypt64(String pValue)
	{
		String hexTxt = null;

		try
		{
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(mKeySpec.getAlgorithm());
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, mKeySpec);
			// Base64 decoding of malformed text throws IllegalArgumentException, which none of the
			// catches below handle, so it reaches the caller unwrapped.
			hexTxt = new String(cipher.doFinal(Base64.getDecoder().decode(pValue)));

		} catch (NoSuchAlgorithmException e)
		{
			SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (BadPaddingException e)
		{
			SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (NoSuchPaddingException e)
		{
			SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (InvalidKeyException e)
		{
			SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
			se.initCause(e);
			throw se;
		} catch (IllegalBlockSizeException e)
		{
			SecurityException se = new SecurityException("Failed to decrypt value " + pValue);
			se.initCause(e);
			throw se;
		}

		return hexTxt;
	}

    /**
     * convert to a hex string
     */
    protected String toString(byte[] pValue)
    {
        StringBuffer buff = new StringBuffer();

        for (int cnt = 0; cnt < pValue.length; cnt++)
        {
            // A byte is sign-extended to int first, so negative bytes give eight hex digits. For
            // example, -1 gives "ffffffff", trimmed below to "ff", while 10 gives "a", padded to
            // "0a".
            String hexVal = Integer.toHexString(pValue[cnt]);

            if (hexVal.length() == 8)
            {
                // Keeps the last two digits, which are the low byte.
                hexVal = hexVal.substring(6);
            } else if (hexVal.length() < 2)
            {
                hexVal = "0" + hexVal;
            }

            buff.append(hexVal);
        }

        return buff.toString();
    }


    /**
     * convert from a hex string to a byte array
     */
    protected static byte[] toByte(String pValue)
    {
        // Expects two hex digits per byte, so a string like "0aff" gives two bytes.
        byte[] byteVal = new byte[pValue.length() / 2];
        int arrayCnt = 0;

        for (int cnt = 0; cnt < pValue.length(); cnt += 2)
        {
            // parseInt yields 0 to 255, and the cast wraps values above 127. For example, "ff"
            // gives 255, which becomes the byte -1, the reverse of toString.
            byteVal[arrayCnt++] = (byte) Integer.parseInt(pValue.substring(cnt, cnt + 2), 16);
        }

        return byteVal;
    }
    

    /**
     * create a new instance of cipher, using the blowfish algorithm
     * 
     * @param pKey is the secret key
     * @return instance of the cipher
     */
    public static Cipher getBlowFishCipher(String pKey)
    {
        // Since the constructor is protected, this factory is the public way to get an instance.
        return new Cipher(pKey, ALOGORITHM_BLOWFISH);
    }
}
