package unnamed

// 定义 CONDITION_FALSE 符号
internal val CONDITION_FALSE: Any = ConditionSymbol("CONDITION_FALSE")

/**
 * 若变量为 [LockFreeNodeHolder] 且持有节点，则返回该节点，否则将变量本身转换为节点[LockFreeNode]。
 */
internal fun Any?.asNode(): LockFreeNode = (this as? LockFreeNodeHolder)?.node ?: this as LockFreeNode
