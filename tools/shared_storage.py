#!/usr/bin/python3
"""The device's shared storage for the Robolectric host (StartApp, BridgeCall): mounts MOUNTPOINT over the
folder BACKING with FUSE (Debian's python3-fusepy), looking each name up ignoring case and keeping the case it
was made with, as a device's shared storage does. Goes to the background once mounted; `fusermount -u
MOUNTPOINT` ends it.

    /usr/bin/python3 tools/shared_storage.py BACKING MOUNTPOINT
"""
import os
import sys

from fusepy import FUSE, Operations


class SharedStorage(Operations):

    def __init__(self, root):
        self.root = root

    def real(self, path):
        """The backing path: each name as it stands there, else as given (a new name keeps its case)."""
        real = self.root
        for name in filter(None, path.split('/')):
            candidate = os.path.join(real, name)
            if not os.path.lexists(candidate) and os.path.isdir(real):
                lower = name.lower()
                candidate = next((os.path.join(real, n) for n in os.listdir(real) if n.lower() == lower), candidate)
            real = candidate
        return real

    def getattr(self, path, fh=None):
        st = os.lstat(self.real(path))
        return {key: getattr(st, key) for key in
                ('st_atime', 'st_ctime', 'st_gid', 'st_mode', 'st_mtime', 'st_nlink', 'st_size', 'st_uid')}

    def readdir(self, path, fh):
        return ['.', '..'] + os.listdir(self.real(path))

    def statfs(self, path):
        st = os.statvfs(self.real(path))
        return {key: getattr(st, key) for key in
                ('f_bavail', 'f_bfree', 'f_blocks', 'f_bsize', 'f_favail', 'f_ffree', 'f_files', 'f_flag', 'f_frsize', 'f_namemax')}

    def access(self, path, mode):
        if not os.access(self.real(path), mode):
            raise PermissionError(13, path)

    def chmod(self, path, mode):
        os.chmod(self.real(path), mode)

    def chown(self, path, uid, gid):
        os.chown(self.real(path), uid, gid)

    def utimens(self, path, times=None):
        os.utime(self.real(path), times)

    def mkdir(self, path, mode):
        os.mkdir(self.real(path), mode)

    def rmdir(self, path):
        os.rmdir(self.real(path))

    def unlink(self, path):
        os.unlink(self.real(path))

    def rename(self, old, new):
        os.rename(self.real(old), self.real(new))

    def open(self, path, flags):
        return os.open(self.real(path), flags)

    def create(self, path, mode, fi=None):
        return os.open(self.real(path), os.O_RDWR | os.O_CREAT, mode)

    def read(self, path, size, offset, fh):
        return os.pread(fh, size, offset)

    def write(self, path, data, offset, fh):
        return os.pwrite(fh, data, offset)

    def truncate(self, path, length, fh=None):
        os.truncate(self.real(path), length)

    def fsync(self, path, datasync, fh):
        os.fsync(fh)

    def flush(self, path, fh):
        return 0

    def release(self, path, fh):
        os.close(fh)


if __name__ == '__main__':
    FUSE(SharedStorage(os.path.abspath(sys.argv[1])), sys.argv[2], foreground=False)
