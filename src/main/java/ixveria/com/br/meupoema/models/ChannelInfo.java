/*
 * Plain mutable holder for three strings describing a channel: an id, a readable name and a
 * description, all set together by the constructor and each replaceable later through its own
 * setter.
 */
package ixveria.com.br.meupoema.models;

@SuppressWarnings ( "unused" )
public class ChannelInfo
{
    private String channelId;
    private String channelLegibleName;
    private String channelDescription;

    // No argument is checked, so null values are stored as given and returned unchanged by the
    // getters.
    public ChannelInfo(String channelId, String channelLegibleName, String channelDescription)
    {
        this.channelId = channelId;
        this.channelLegibleName = channelLegibleName;
        this.channelDescription = channelDescription;
    }

    public String getChannelDescription()
    {
        return channelDescription;
    }
    public String getChannelId()
    {
        return channelId;
    }
    public String getChannelLegibleName()
    {
        return channelLegibleName;
    }
    public void setChannelDescription(String channelDescription)
    {
        this.channelDescription = channelDescription;
    }
    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }
    public void setChannelLegibleName(String channelLegibleName)
    {
        this.channelLegibleName = channelLegibleName;
    }
}
