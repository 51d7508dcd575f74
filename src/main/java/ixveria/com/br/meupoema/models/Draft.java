/*
 * Serializable holder for a title, text, category and text alignment plus an int id; Java
 * serialization writes all five fields, since none is transient.
 */
package ixveria.com.br.meupoema.models;

import java.io.Serializable;

@SuppressWarnings ( "unused" )
public class Draft implements Serializable
{
    private int id;
    private String title;
    private String text;
    private String category;
    // Alignment is kept as free text; no value is checked here.
    private String textAlignment;

    // The constructor takes no id, so id stays 0 until setId assigns one.
    public Draft(String title, String text, String category, String textAlignment)
    {
        this.title = title;
        this.text = text;
        this.category = category;
        this.textAlignment = textAlignment;
    }

    public String getCategory()
    {
        return category;
    }
    public int getId()
    {
        return id;
    }
    public String getText()
    {
        return text;
    }
    public String getTextAlignment()
    {
        return textAlignment;
    }
    public String getTitle()
    {
        return title;
    }
    public void setCategory(String category)
    {
        this.category = category;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public void setText(String text)
    {
        this.text = text;
    }
    public void setTextAlignment(String textAlignment)
    {
        this.textAlignment = textAlignment;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        // Prints every field, including the full text, so the output grows with the length of the
        // draft.
        return "Draft{" + "id=" + id + ", title='" + title + '\'' + ", text='" + text + '\'' + ", category='" + category + '\'' +
                ", textAlignment='" + textAlignment + '\'' + '}';
    }
}
