/*
 * Pulls the trimmed text of every element pair found after the first root tag, using regular
 * expressions rather than an XML parser; a missing root yields an empty list.
 */
package org.tallemex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakeXMLParser  {
    
    public static List<String> parseFirstLevel(String aContent, String aRootTag, String aElementTag) {
        List<String> values = new ArrayList<String>();
        
        // This isn't actually really xml - only sub tags of one particular element tag.
        Pattern tagPattern = Pattern.compile("<" + aRootTag + ">");
        Matcher matchTag = tagPattern.matcher(aContent);
        
        boolean found = matchTag.find();            
        if (found == false) {
            App.log("root pattern " + tagPattern.pattern() + " not found!");
        } else {
            aContent = aContent.substring(matchTag.end());
            // Whitespace is allowed inside the tags and the match is lazy, so "<i> a </i><i>b</i>"
            // yields "a" and "b"; matching runs to the end of the text, past any closing root tag.
            String newPattern = "<\\s*" + aElementTag + "\\s*>(.*?)<\\s*/\\s*" + aElementTag + "\\s*>";
            tagPattern = Pattern.compile(newPattern);
            matchTag = tagPattern.matcher(aContent);
            
            while (found) {
                
                 found = matchTag.find();
                 if(found == false)
                     break;
                
                final String match = matchTag.group(1).trim();
                values.add(match);
                App.log("Adding "+match);
                
            }
        }
        
        return values;
        
    }             

}
