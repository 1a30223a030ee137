/*
 * Builds one database session that owns a data-access object for each of six entity types and
 * hands them out through getters. The constructor takes shared per-DAO configurations from a map,
 * clones each one, gives the clone an identity scope of the requested type, builds the DAO on that
 * clone with this session as owner, and registers it under its entity class. The config fields
 * keep the clones so that clear() can empty every identity scope later.
 */
package com.BRIRARO.jishismart.greendao;

import com.BRIRARO.jishismart.greendao.model.CameraInfo;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.model.UserInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Cloned configurations, one per DAO; each carries this session's own identity scope, which is
     * why clear() works on these fields rather than on the map.
     */
    private final DaoConfig cameraInfoDaoConfig;
    private final DaoConfig gatewayInfoDaoConfig;
    private final DaoConfig iRInfoDaoConfig;
    private final DaoConfig roomInfoDaoConfig;
    private final DaoConfig yKInfoDaoConfig;
    private final DaoConfig userInfoDaoConfig;

    private final CameraInfoDao cameraInfoDao;
    private final GatewayInfoDao gatewayInfoDao;
    private final IRInfoDao iRInfoDao;
    private final RoomInfoDao roomInfoDao;
    private final YKInfoDao yKInfoDao;
    private final UserInfoDao userInfoDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
                              daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the six DAO classes; a missing one makes get
        // return null and clone throw a NullPointerException. Cloning keeps the identity scope set
        // up below inside this session instead of on the shared map entry.
        cameraInfoDaoConfig = daoConfigMap.get(CameraInfoDao.class).clone();
        cameraInfoDaoConfig.initIdentityScope(type);

        gatewayInfoDaoConfig = daoConfigMap.get(GatewayInfoDao.class).clone();
        gatewayInfoDaoConfig.initIdentityScope(type);

        iRInfoDaoConfig = daoConfigMap.get(IRInfoDao.class).clone();
        iRInfoDaoConfig.initIdentityScope(type);

        roomInfoDaoConfig = daoConfigMap.get(RoomInfoDao.class).clone();
        roomInfoDaoConfig.initIdentityScope(type);

        yKInfoDaoConfig = daoConfigMap.get(YKInfoDao.class).clone();
        yKInfoDaoConfig.initIdentityScope(type);

        userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoDaoConfig.initIdentityScope(type);

        // Each DAO receives its cloned config, already given its identity scope above, and this
        // session as its owner.
        cameraInfoDao = new CameraInfoDao(cameraInfoDaoConfig, this);
        gatewayInfoDao = new GatewayInfoDao(gatewayInfoDaoConfig, this);
        iRInfoDao = new IRInfoDao(iRInfoDaoConfig, this);
        roomInfoDao = new RoomInfoDao(roomInfoDaoConfig, this);
        yKInfoDao = new YKInfoDao(yKInfoDaoConfig, this);
        userInfoDao = new UserInfoDao(userInfoDaoConfig, this);

        // Registering by entity class lets the session's generic entity methods pick the matching
        // DAO for an object such as a RoomInfo.
        registerDao(CameraInfo.class, cameraInfoDao);
        registerDao(GatewayInfo.class, gatewayInfoDao);
        registerDao(IRInfo.class, iRInfoDao);
        registerDao(RoomInfo.class, roomInfoDao);
        registerDao(YKInfo.class, yKInfoDao);
        registerDao(UserInfo.class, userInfoDao);
    }
    
    /**
     * Empties the identity scope of all six configs, so entities loaded afterwards are read again
     * from the database instead of being returned from the cache.
     */
    public void clear() {
        cameraInfoDaoConfig.clearIdentityScope();
        gatewayInfoDaoConfig.clearIdentityScope();
        iRInfoDaoConfig.clearIdentityScope();
        roomInfoDaoConfig.clearIdentityScope();
        yKInfoDaoConfig.clearIdentityScope();
        userInfoDaoConfig.clearIdentityScope();
    }

    public CameraInfoDao getCameraInfoDao() {
        return cameraInfoDao;
    }

    public GatewayInfoDao getGatewayInfoDao() {
        return gatewayInfoDao;
    }

    public IRInfoDao getIRInfoDao() {
        return iRInfoDao;
    }

    public RoomInfoDao getRoomInfoDao() {
        return roomInfoDao;
    }

    public YKInfoDao getYKInfoDao() {
        return yKInfoDao;
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

}
