/*
 * Strips text nodes from a DOM element and returns its remaining children as a map or a list; each
 * helper modifies the tree it is given.
 */
package www.jalvelia.aeedriverlib;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;

public class XmlHelper {
    public static void removeAllTextNodes(Node node){
        // Walks the children backwards so that removing one does not shift the indices still to be
        // visited.
        for(int i=node.getChildNodes().getLength()-1;i>=0;i--){
            Node childNode = node.getChildNodes().item(i);
            if(childNode.getNodeType() == Node.TEXT_NODE){
                node.removeChild(childNode);
                continue;
            }
            // Recurses only into elements with more than one child, so an element whose only child
            // is its text keeps that value.
            if(childNode.hasChildNodes()&&childNode.getChildNodes().getLength()>1){
                removeAllTextNodes(childNode);
            }
        }
    }

    public static LinkedHashMap<String,String> findChildNodeAttrTexts(Node parentNode,String ChildTag){
        removeAllTextNodes(parentNode);
        LinkedHashMap<String,String> result = new LinkedHashMap<>();
        int coount = parentNode.getChildNodes().getLength();
        for(int i=0;i< coount;i++){
            Node node = parentNode.getChildNodes().item(i);
            // Each child must carry the attribute, otherwise getNamedItem returns null and this
            // throws; a repeated key keeps its first position but takes the later value.
            result.put(node.getAttributes().getNamedItem(ChildTag).getTextContent(),
                    StringEscapeUtils.unescapeXml(node.getTextContent()));
        }
        return result;
    }


    public static LinkedHashMap<String,Node> findChildNodes(Node parentNode){
        LinkedHashMap<String,Node> result = new LinkedHashMap<>();
        removeAllTextNodes(parentNode);
        int coount = parentNode.getChildNodes().getLength();
        for(int i=0;i< coount;i++){
            Node node = parentNode.getChildNodes().item(i);
            // Children with the same tag name collapse to the last one; findChildLinkedNodes keeps
            // them all, in order.
            result.put(node.getNodeName(),node);
        }
        return result;
    }

    public static LinkedList<Node> findChildLinkedNodes(Node parentNode){
        removeAllTextNodes(parentNode);
        LinkedList<Node> result = new LinkedList<>();
        int coount = parentNode.getChildNodes().getLength();
        for(int i=0;i< coount;i++){
            Node node = parentNode.getChildNodes().item(i);
            result.add(node);
        }
        return result;
    }
}
