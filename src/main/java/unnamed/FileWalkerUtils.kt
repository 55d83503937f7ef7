package unnamed

import java.io.File

/**
 * 遍历给定目录中的所有文件和子目录
 * @param direction 遍历方向，默认为 TOP_DOWN。
 * @return 遍历目录的序列。
 */
fun File.walkFiles(direction: FileWalkDirection = FileWalkDirection.TOP_DOWN): FileTreeWalk =
    walk(direction)

/**
 * 自底向上遍历给定目录中的所有文件和子目录
 * @return 遍历目录的序列。
 */
fun File.walkFilesBottomUp(): FileTreeWalk =
    walkFiles(FileWalkDirection.BOTTOM_UP)
