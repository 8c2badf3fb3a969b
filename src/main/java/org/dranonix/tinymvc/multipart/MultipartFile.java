package org.dranonix.tinymvc.multipart;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * Multipart请求中上传的文件，封装FileUpload组件的FileItem对象。
 * 文件名称、大小等信息通过{@link #getFileItem()}获取。
 * 
 * @see MultipartHttpServletRequest#getFile(String)
 */
public class MultipartFile {
	
	/** 上传的文件项目 */
	private final FileItem fileItem;
	
	/**
	 * @param fileItem FileUpload组件解析出的文件项目
	 */
	public MultipartFile(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	/**
	 * 获取上传的文件项目
	 * @return FileUpload组件的文件项目
	 */
	public FileItem getFileItem() {
		return fileItem;
	}

	/**
	 * 获取上传文件的输入流
	 * @return 文件内容的输入流
	 * @throws IOException 读取文件出错
	 */
	public InputStream getInputStream() throws IOException {
		return fileItem.getInputStream();
	}
}
