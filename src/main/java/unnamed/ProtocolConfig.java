/*
 * Mutable settings record for a protocol: a version, a size, four boolean switches, a key length,
 * three FlaggedPattern slots and an array of ValuePair entries. Each field has a plain setter and
 * getter with no validation, so callers fill it field by field and readers see the defaults (zero,
 * false, null) for anything never set. The entries array is stored and returned by reference, so
 * changes made through either side stay visible in this object.
 */
package unnamed;

public final class ProtocolConfig
{
    private int version;
    private int size;
    private boolean encrypted;
    private boolean signed;
    private boolean padded;
    private boolean compressed;
    private int keyLength;
    /**
     * The three pattern slots are independent and each stays null until its setter is called.
     */
    private FlaggedPattern primary;
    private FlaggedPattern secondary;
    private FlaggedPattern tertiary;
    private ValuePair[] entries;

    public final void setVersion(int version)
    {
      this.version = version;
    }
    
    public final void setSize(int size)
    {
      this.size = size;
    }
    
    public final void setEncrypted(boolean encrypted)
    {
      this.encrypted = encrypted;
    }
    
    public final void setSigned(boolean signed)
    {
      this.signed = signed;
    }
    
    public final void setPadded(boolean padded)
    {
      this.padded = padded;
    }
    
    public final void setCompressed(boolean compressed)
    {
      this.compressed = compressed;
    }
    
    public final void setKeyLength(int keyLength)
    {
      this.keyLength = keyLength;
    }
    
    public final void setPrimary(FlaggedPattern primary)
    {
      this.primary = primary;
    }
    
    public final void setSecondary(FlaggedPattern secondary)
    {
      this.secondary = secondary;
    }
    
    public final void setTertiary(FlaggedPattern tertiary)
    {
      this.tertiary = tertiary;
    }
    
    /**
     * Keeps the caller's array itself rather than a copy, so later writes to that array change
     * this config.
     */
    public final void setEntries(ValuePair[] entries)
    {
      this.entries = entries;
    }
    
    public final int getSize()
    {
      return this.size;
    }
    
    public final boolean isEncrypted()
    {
      return this.encrypted;
    }
    
    public final boolean isSigned()
    {
      return this.signed;
    }
    
    public final boolean isPadded()
    {
      return this.padded;
    }
    
    public final boolean isCompressed()
    {
      return this.compressed;
    }
    
    public final int getKeyLength()
    {
      return this.keyLength;
    }
    
    public final int getVersion()
    {
      return this.version;
    }
    
    public final FlaggedPattern getPrimary()
    {
      return this.primary;
    }
    
    public final FlaggedPattern getSecondary()
    {
      return this.secondary;
    }
    
    public final FlaggedPattern getTertiary()
    {
      return this.tertiary;
    }
    
    public final ValuePair[] getEntries()
    {
      return this.entries;
    }
}
