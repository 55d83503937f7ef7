/*
 * Fills a StateVariable from its DOM element: the sendEvents attribute becomes EventDetails, and
 * recognised child elements set the name, data type, default value, allowed values or allowed
 * range. Children are matched by local name against ServiceElement values and read as trimmed text
 * through getNodeText, with parseAllowedValues and parseRange walking the two nested element
 * lists.
 */
package unnamed

import org.w3c.dom.Element
import org.w3c.dom.Node

class StateVariableXmlParser  : StateVariableParser() {
    override fun parseStateVariable(stateVariable: StateVariable, stateVariableElement: Element) {
        val sendEvents = if (stateVariableElement.getAttribute("sendEvents") != null) {
            // The check ignores case: "yes" or "Yes" gives true, and any other text gives false.
            stateVariableElement.getAttribute(ServiceAttribute.sendEvents.toString()).uppercase() == "YES"
        } else {
            false
        }
        stateVariable.sendEvents = EventDetails(sendEvents)

        val stateVariableProperties = stateVariableElement.childNodes
        val nStateVariableProps = stateVariableProperties.length
        for (k in 0 until nStateVariableProps) {
            val stateVariableProperty = stateVariableProperties.item(k)
            // Only element children count, so whitespace text and comments between tags are
            // skipped; a repeated tag overwrites the earlier value.
            if (stateVariableProperty.nodeType == Node.ELEMENT_NODE) {
                if (matchesTag(ServiceElement.name, stateVariableProperty)) {
                    stateVariable.name = getNodeText(stateVariableProperty)
                } else if (matchesTag(ServiceElement.dataType, stateVariableProperty)) {
                    val dataTypeString = getNodeText(stateVariableProperty)
                    // Text that fromName does not recognise is kept as a CustomDataType holding
                    // that text.
                    val dataType = DataType.BuiltIn.fromName(dataTypeString)?.toDataType()
                    stateVariable.dataType = (dataType ?: CustomDataType(dataTypeString))
                } else if (matchesTag(ServiceElement.defaultValue, stateVariableProperty)) {
                    stateVariable.defaultValue = getNodeText(stateVariableProperty)
                } else if (matchesTag(ServiceElement.allowedValueList, stateVariableProperty)) {
                    val allowedValues = parseAllowedValues(stateVariableProperty)
                    stateVariable.allowedValueList = allowedValues
                } else if (matchesTag(ServiceElement.allowedValueRange, stateVariableProperty)) {
                    val allowedValueRange = parseRange(stateVariableProperty)
                    stateVariable.allowedValueRange = allowedValueRange
                }
            }
        }
    }

    fun matchesTag(target: ServiceElement, node: Node): Boolean {
        // Local names are compared, so a namespace prefix on the tag does not change the match.
        return target.toString() == node.localName
    }

    /**
     * Each bound goes through toLongOrNull, so "10" gives 10 while "1.5" or empty text gives null;
     * a missing child leaves that field as the new AllowedValueRange has it.
     */
    fun parseRange(stateVariableProperty: Node): AllowedValueRange {
        val range = AllowedValueRange()

        val rangeProperties = stateVariableProperty.childNodes
        for (m in 0 until rangeProperties.length) {
            val rangeProperty = rangeProperties.item(m)
            if (rangeProperty.nodeType == Node.ELEMENT_NODE) {
                if (matchesTag(ServiceElement.minimum, rangeProperty)) {
                    range.minimum = getNodeText(rangeProperty).toLongOrNull()
                } else if (matchesTag(ServiceElement.maximum, rangeProperty)) {
                    range.maximum = getNodeText(rangeProperty).toLongOrNull()
                } else if (matchesTag(ServiceElement.step, rangeProperty)) {
                    range.step =  getNodeText(rangeProperty).toLongOrNull()
                }
            }
        }
        return range
    }

    /**
     * Keeps allowedValue texts in document order, duplicates included; with no such children the
     * list is empty.
     */
    fun parseAllowedValues(stateVariableProperty: Node): List<String> {
        val allowedValues = ArrayList<String>()
        val allowedValuesProperties = stateVariableProperty.childNodes
        for (m in 0 until allowedValuesProperties.length) {
            val allowedValueProperty = allowedValuesProperties.item(m)
            if (allowedValueProperty.nodeType == Node.ELEMENT_NODE) {
                if (matchesTag(ServiceElement.allowedValue, allowedValueProperty)) {
                    val allowedValue = getNodeText(allowedValueProperty)
                    allowedValues.add(allowedValue)
                }
            }
        }
        return allowedValues
    }

    /**
     * All leading and trailing space is removed.
     */
    fun getNodeText(node: Node): String {
        val text = XmlUtils.getTextContent(node)
        return text.trim()
    }
}
